package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.fragments.comenu.COMainMenuFragment;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.geojsonview.GeoJsonViewFragment;
import com.lanberix.streamline.ui.fragments.geojsonview.vm.PopupFormState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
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

    private static final String HOST = "127.0.0.1";


    /** Each test logs the mapper in; it logs out and stops the application, so that the next start is a first one. */
    @After
    public void logoutAndStopApplication() {
        if (DependencyInjector.currentSingletons().containsKey(LoginProviderImpl.class)) {
            DependencyInjector.getInstance(LoginProviderImpl.class).logout(true);
        }
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void mapShowsTheRecordsFeaturesAndRunsTheirActions() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Another client adds a hydrant before the mapper opens the map.
            String session = server.call(null, "users/login", "{\"login\":\"mapper\",\"passwd\":\"mapper-pass\"}")
                    .getAsJsonObject().get("session").getAsString();
            JsonObject added = server.call(session, "custom_instances/create", "{\"co_id\":80,\"dynamic\":["
                    + "{\"id\":801,\"alias\":\"name\",\"value\":\"Hydrant Louvre\"},"
                    + "{\"id\":802,\"alias\":\"location\",\"value\":\"{\\\"type\\\":\\\"Point\\\",\\\"coordinates\\\":[2.3376,48.8606]}\"}]}")
                    .getAsJsonObject();
            String louvre = added.get("id").getAsString();

            AppDriver app = openCOMainMenu(server, "mapper", "mapper-pass");
            RecyclerView models = app.content().requireView().findViewById(R.id.list);
            CustomViewProviderImpl views = DependencyInjector.getInstance(CustomViewProviderImpl.class);
            COProviderImpl objects = DependencyInjector.getInstance(COProviderImpl.class);
            CustomObjectScreensTest.waitForSync(app, "the hydrants model with its map view", () -> !views.getResources(HOST, 80).isEmpty()
                    && objects.getCustomBy(80, HOST) != null && objects.getCustomBy(80, HOST).getFieldsSize() > 0
                    && row(models, "Hydrants") != null);
            row(models, "Hydrants").performClick();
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

            // A long press lists the model's map actions; choosing one runs its script.
            map.onOverlayLongPress(louvre, 48.8606, 2.3376);
            app.waitFor("the feature's actions", () -> app.main.getSupportFragmentManager().findFragmentByTag("feature_context_menu_dialog_tag") != null);
            ViewGroup actions = app.main.getSupportFragmentManager().findFragmentByTag("feature_context_menu_dialog_tag")
                    .requireView().findViewById(R.id.table);
            assertEquals("Check pressure", ((TextView) actions.getChildAt(0).findViewById(R.id.title)).getText().toString());
            actions.getChildAt(0).performClick();
            app.waitFor("the action's message", () -> {
                // The map's own toasts are shown first, each for its time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return app.toasted("Pressure checked");
            });
        }
    }

    /** Logs in as this user (whose settings show the custom-objects item) and opens the CO main menu. */
    static AppDriver openCOMainMenu(LocalServer server, String user, String password) throws InterruptedException {
        AppDriver.runBackgroundWork();
        AppDriver app = AppDriver.loginAs(server, user, password);
        app.waitFor("the custom-objects item", () -> {
            try {
                app.openMenuItem(R.drawable.ic_sliding_co_main_menu);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        app.waitFor("the CO main menu", () -> app.content() instanceof COMainMenuFragment);
        return app;
    }

    static View row(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
