package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.ui.fragments.comenu.COMainMenuFragment;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The side menu's custom-objects item (shown when the user's server settings turn co_icons_view on)
 * opens the CO main menu; its model opens the grid of records (CustomInstancesFragment), which lists
 * the records of the model's view from the server (custom_instances/views).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectScreensTest {

    private static final String HOST = "127.0.0.1";

    @Test
    public void customObjectsItemOpensTheModelsGridOfServerRecords() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = openCOMainMenu(server);
            RecyclerView models = app.content().requireView().findViewById(R.id.list);
            waitForSync(app, "the synced models", () -> models.getAdapter().getItemCount() > 0);
            // The menu lists a model as soon as its base data is stored; a user opens it once its
            // fields and grid layout have come too.
            CustomLayoutProvider layouts = DependencyInjector.getInstance(CustomLayoutProvider.class);
            COProviderImpl objects = DependencyInjector.getInstance(COProviderImpl.class);
            waitForSync(app, "the model's fields and grid layout", () -> !layouts.getResources(HOST, 1).isEmpty()
                    && objects.getCustomBy(1, HOST).getFieldsSize() > 0);
            models.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            models.layout(0, 0, 720, 1200);
            assertEquals("Assets", ((TextView) models.getChildAt(0).findViewById(R.id.title)).getText().toString());

            models.getChildAt(0).performClick();
            app.waitFor("the grid of assets", () -> app.content() instanceof CustomInstancesFragment);
            CustomInstancesFragment grid = (CustomInstancesFragment) app.content();
            ListView list = grid.requireView().findViewById(R.id.listView);
            app.waitFor("the view's group or records", () -> !grid.getShowingItems().isEmpty()
                    || (list.getAdapter() != null && list.getAdapter().getCount() > 0));
            if (grid.getShowingItems().isEmpty()) {
                // The view lists its groups first; tapping the one group opens its records.
                list.performItemClick(null, 0, 0);
            }
            app.waitFor("the listed records", () -> !grid.getShowingItems().isEmpty());
            List<CustomInstance> rows = grid.getShowingItems();
            assertEquals(1, rows.size());
            assertEquals(101, rows.get(0).getID());
            assertEquals("Pump 1", value(rows.get(0), "name"));

            // Tapping the record opens its form (the model's first allowed form) with its values.
            list.performItemClick(null, 0, list.getAdapter().getItemId(0));
            app.waitFor("the record's form", () -> app.content() instanceof CustomFieldsFragment);
            View form = app.content().requireView();
            app.waitFor("the record's values in the form", () -> {
                form.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
                form.layout(0, 0, 720, 2400);
                List<String> texts = new ArrayList<>();
                collectTexts(form, texts);
                return texts.contains("Pump 1") && texts.contains("P-0001");
            });
        }
    }

    static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Waits for what the app's first sync after login brings: its queue sends one request at a time. */
    /**
     * Logs in as planner (whose settings show the custom-objects item) and opens that item's CO
     * main menu. The CO metadata (fields, views, layouts) comes with the sync job that login
     * schedules, so background work runs.
     */
    static AppDriver openCOMainMenu(LocalServer server) throws InterruptedException {
        AppDriver.runBackgroundWork();
        AppDriver app = AppDriver.loginAs(server, "planner", "planner-pass");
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

    static void waitForSync(AppDriver app, String what, BooleanSupplier condition) throws InterruptedException {
        for (int round = 1; ; round++) {
            try {
                app.waitFor(what, condition);
                return;
            } catch (AssertionError notYet) {
                if (round == 3) {
                    throw notYet;
                }
            }
        }
    }

    static String value(CustomInstance record, String alias) {
        for (CustomFillParameter p : record.getFillParameters()) {
            if (alias.equals(p.alias)) {
                return p.getValue();
            }
        }
        return null;
    }
}
