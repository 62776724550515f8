/*
 * Drives the app against a LocalServer. It logs in as tech, fires the scheduler's near action
 * through the main menu, and waits for a MapEventsFragment whose overlays map holds an
 * events_overlay list. It then checks three things: the list holds exactly one overlay, the
 * MapView shows that same overlay, and the overlay is a MarkerClusterer with one marker whose
 * title and coordinates match tech's site.
 */
package com.lanberix.streamline.ui.fragments.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.lanberix.streamline.R;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.MapEventsFragment;
import com.lanberix.streamline.ui.fragments.SchedulerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.MarkerClusterer;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The scheduler's "Near by" action opens MapEventsFragment, which asks the server for the user's
 * events near him (events/near) and pins each event's site on the osmdroid map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapEventsScreenTest {

    @Test
    public void nearByShowsTheSitesOfTheUsersEventsOnTheMap() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            // Login is expected to land on the scheduler, so a wrong start fails here rather than
            // at the later wait.
            assertTrue(app.content() instanceof SchedulerFragment);
            app.main.getMenu().performIdentifierAction(R.id.menu_scheduler_near, 0);
            app.waitFor("the map", () -> app.content() instanceof MapEventsFragment);
            MapEventsFragment map = (MapEventsFragment) app.content();
            // The overlay entry is filled asynchronously, so reading it before this wait could
            // find null.
            app.waitFor("the event pins", () -> map.overlays.get("events_overlay") != null);

            // data.json: tech's event 1 today is at S-001 "Main office", 51.5007 / -0.1246.
            List<Overlay> pins = map.overlays.get("events_overlay");
            assertEquals(1, pins.size());
            assertTrue("the pins are on the map", map.getMapView().getOverlays().contains(pins.get(0)));
            // The single overlay is a cluster that holds the markers, and the cast fails if it is
            // anything else.
            List<Marker> markers = ((MarkerClusterer) pins.get(0)).getItems();
            assertEquals(1, markers.size());
            Marker site = markers.get(0);
            assertEquals("S-001 - Main office", site.getTitle());
            // A tolerance of 1e-6 degrees is about a tenth of a metre, so a neighbouring site
            // would still fail the check.
            assertEquals(51.5007, site.getPosition().getLatitude(), 1e-6);
            assertEquals(-0.1246, site.getPosition().getLongitude(), 1e-6);
        }
    }
}
