package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.SchedulerFragmentTest;
import com.lanberix.streamline.ui.fragments.geojsonview.GeoJsonViewFragment;
import com.lanberix.streamline.ui.fragments.geojsonview.vm.PopupFormFragment;
import com.lanberix.streamline.ui.fragments.geojsonview.vm.PopupFormState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;
import java.util.TreeSet;

/**
 * Custom objects on engine 2 (the mapper's server settings give co_engine 2.0): a model's map
 * view (map_co2) opens GeoJsonViewFragment with the server's GeoJSON of the records
 * (custom_instances/views/cache); a feature opens its record's form, and its context menu runs
 * the model's map actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectEngine2Test {

    /** Each test logs the mapper in; it logs out and stops the application, so that the next start is a first one. */
    @After
    public void logoutAndStopApplication() {
        AppDriver.logoutAndStop();
    }

    @Test
    public void mapShowsTheRecordsFeaturesAndRunsTheirActions() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Another client adds a hydrant before the mapper opens the map.
            String louvre = String.valueOf(CustomObjectActionsTest.createRecord(server, "mapper", "mapper-pass", "{\"co_id\":80,\"dynamic\":["
                    + "{\"id\":801,\"alias\":\"name\",\"value\":\"Hydrant Louvre\"},"
                    + "{\"id\":802,\"alias\":\"location\",\"value\":\"{\\\"type\\\":\\\"Point\\\",\\\"coordinates\\\":[2.3376,48.8606]}\"}]}"));

            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server, "mapper", "mapper-pass");
            CustomObjectActionsTest.modelRow(app, 80, "Hydrants", "the hydrants model with its map view",
                    DependencyInjector.getInstance(CustomViewProviderImpl.class)).performClick();
            app.waitFor("the hydrants map", () -> app.content() instanceof GeoJsonViewFragment && app.content().getView() != null);

            GeoJsonViewFragment map = (GeoJsonViewFragment) app.content();
            Set<String> features = new TreeSet<>();
            app.waitFor("the records' features", () -> {
                features.clear();
                map.getViewModel().getGeoJsonData().getGeoJsonObj().getFeatures().forEach(f -> features.add(f.get("id").getAsString()));
                return !features.isEmpty();
            });
            assertEquals(new TreeSet<>(Set.of("8001", "8002", louvre)), features);
            // A tap while the map is still loading (its scripts not set up yet) is taken quietly.
            map.onOverlaySelected("8001", 48.85, 2.35);
            shadowOf(Looper.getMainLooper()).idle();
            // The map is ready for taps once its loading progress has gone (the actions' scripts are set up last).
            app.waitFor("the map loaded", () -> app.main.getSupportFragmentManager().getFragments().stream()
                    .noneMatch(f -> f.getTag() != null && f.getTag().startsWith("blocking_progress_")));

            // Tapping the new hydrant opens its record's form over the map.
            map.onOverlaySelected(louvre, 48.8606, 2.3376);
            app.waitFor("the hydrant's form", () -> map.getViewModel().getPopupFormState() instanceof PopupFormState.Opened);
            assertEquals(Integer.parseInt(louvre), ((PopupFormState.Opened) map.getViewModel().getPopupFormState()).getInstanceId());
            // The form shows that hydrant's own values (its record reached the local DB with the map's cache).
            app.waitFor("the hydrant's values in its form", () -> app.main.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof PopupFormFragment && f.getView() != null && SchedulerFragmentTest.findText(f.requireView(), "Hydrant Louvre") != null));

            // A long press lists the model's map actions; choosing one runs its script.
            map.onOverlayLongPress(louvre, 48.8606, 2.3376);
            app.waitFor("the feature's actions", () -> app.main.getSupportFragmentManager().findFragmentByTag("feature_context_menu_dialog_tag") != null);
            ViewGroup actions = app.main.getSupportFragmentManager().findFragmentByTag("feature_context_menu_dialog_tag")
                    .requireView().findViewById(R.id.table);
            assertEquals("Check pressure", ((TextView) actions.getChildAt(0).findViewById(R.id.title)).getText().toString());
            actions.getChildAt(0).performClick();
            // The map's own toasts are shown first, each for its time.
            app.waitForToast("Pressure checked");
        }
    }
}
