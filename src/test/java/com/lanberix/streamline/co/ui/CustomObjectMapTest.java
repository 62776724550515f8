package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapFragment;
import com.lanberix.streamline.co_core.CustomInstanceQueueItem;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.MarkerClusterer;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

/**
 * A model whose only view is a map ("Pumps map" of model 50): opening the model from the CO main
 * menu opens CustomObjectMapFragment, which loads the records of the visible area from the server
 * (custom_instances/views/map/sorted, then .../full) and shows one marker per record at its
 * sys_position_lat/long; a record far outside the area is not shown. The shown records are queued
 * and downloaded for offline use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectMapTest {

    @Test
    public void mapViewShowsTheRecordsMarkersAtTheirPositions() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            // Another model's record waits in the download queue (49 * 37 + 5038 = 50 * 37 + 5001).
            GeneralDao<CustomInstanceQueueItem, Integer> queue = DependencyInjector.getInstance(DBManagerImpl.class).getDao(CustomInstanceQueueItem.class);
            queue.create(new CustomInstanceQueueItem("127.0.0.1", 49, 5038));
            // The map opens around the user's tracking position (server settings) at the set zoom.
            ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
            config.putString("tracking_latitude", "48.87");
            config.putString("tracking_longitude", "2.3");
            config.putInt("tracking_zoom", 10);
            CustomObjectActionsTest.modelRow(app, 50, "Pumps", "the pumps model with its map view",
                    DependencyInjector.getInstance(CustomViewProviderImpl.class)).performClick();
            app.waitFor("the pumps map", () -> app.content() instanceof CustomObjectMapFragment && app.content().getView() != null);
            MapView map = app.content().requireView().findViewById(R.id.map);
            Set<String> shown = new TreeSet<>();
            app.waitFor("the records' markers", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                shown.clear();
                for (Overlay overlay : map.getOverlays()) {
                    if (overlay instanceof MarkerClusterer) {
                        for (Marker marker : ((MarkerClusterer) overlay).getItems()) {
                            shown.add(marker.getPosition().getLatitude() + "," + marker.getPosition().getLongitude());
                        }
                    }
                }
                return !shown.isEmpty();
            });
            assertEquals(new TreeSet<>(Set.of("48.85,2.35", "48.9,2.25")), shown);
            // The shown records are downloaded through the same queue, beside the waiting one.
            CustomInstanceProviderImpl instances = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            app.waitFor("the pump Seine downloaded", () -> instances.isSavedToDB("127.0.0.1", 50, 5001));
            assertTrue(queue.queryForAll().contains(new CustomInstanceQueueItem("127.0.0.1", 49, 5038)));
        }
    }
}
