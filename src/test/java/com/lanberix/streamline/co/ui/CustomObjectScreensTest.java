package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.streamline.R;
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
import java.util.Arrays;
import java.util.List;

/**
 * The side menu's custom-objects item (shown when the user's server settings turn co_icons_view on)
 * opens the CO main menu; its model opens the grid of records (CustomInstancesFragment), which lists
 * the records of the model's view from the server (custom_instances/views).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectScreensTest {

    @Test
    public void customObjectsItemOpensTheModelsGridOfServerRecords() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = openCOMainMenu(server);
            RecyclerView models = app.content().requireView().findViewById(R.id.list);
            // The menu lists a model as soon as its base data is stored; a user opens it once its
            // fields and grid layout have come too.
            RecordQuickSearchTest.waitForAssetModel(app, models);
            assertEquals("Assets", ((TextView) models.getChildAt(0).findViewById(R.id.title)).getText().toString());

            models.getChildAt(0).performClick();
            app.waitFor("the grid of assets", () -> app.content() instanceof CustomInstancesFragment);
            CustomInstancesFragment grid = (CustomInstancesFragment) app.content();
            // The view lists its groups first; tapping the one group opens its records.
            ListView list = CustomObjectActionsTest.records(app, grid);
            List<CustomInstance> rows = grid.getShowingItems();
            assertEquals(1, rows.size());
            assertEquals(101, rows.get(0).getID());
            assertEquals("Pump 1", value(rows.get(0), "name"));

            // Tapping the record opens its form (the model's first allowed form) with its values.
            list.performItemClick(null, 0, list.getAdapter().getItemId(0));
            waitForForm(app, "Pump 1", "P-0001");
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

    /** Waits for the record's form and its values in it, as the form lays them out on the screen. */
    static void waitForForm(AppDriver app, String... values) throws InterruptedException {
        app.waitFor("the record's form", () -> app.content() instanceof CustomFieldsFragment);
        Fragment form = app.content();
        List<String> seen = new ArrayList<>();
        app.waitFor("the record's values in the form", () -> {
            seen.addAll(CustomObjectReferenceTest.shownTexts(form));
            return seen.containsAll(Arrays.asList(values));
        });
    }

    /**
     * Logs in as planner (whose settings show the custom-objects item) and opens that item's CO
     * main menu.
     */
    static AppDriver openCOMainMenu(LocalServer server) throws InterruptedException {
        return openCOMainMenu(server, "planner", "planner-pass");
    }

    /**
     * Logs in as this user (whose settings show the custom-objects item) and opens the CO main
     * menu. The CO metadata (fields, views, layouts) comes with the sync job that login
     * schedules, so background work runs.
     */
    static AppDriver openCOMainMenu(LocalServer server, String user, String password) throws InterruptedException {
        AppDriver.runBackgroundWork();
        AppDriver app = AppDriver.loginAs(server, user, password);
        openCOMainMenu(app);
        return app;
    }

    /** Opens the CO main menu from the side menu once it has the custom-objects item (the user's settings come after login). */
    static void openCOMainMenu(AppDriver app) throws InterruptedException {
        app.openMenuItem(R.drawable.ic_sliding_co_main_menu);
        app.waitFor("the CO main menu", () -> app.content() instanceof COMainMenuFragment);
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
