/*
 * Drives the app against a local server to check two parts of the Asset records grid: its quick
 * search and the filter panel's site picker. Each test starts a LocalServer, opens the
 * custom-object main menu, waits for the Asset model row, clicks it and waits for
 * CustomInstancesFragment before acting on the grid. The static helpers addAsset and
 * waitForAssetModel are shared with RecordLinkTest, which uses them to seed a record and reach the
 * same menu state. After every test, tearDown calls AppDriver.logoutAndStop.
 */
package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The planner's Asset grid (data.json's Pump 1, plus records another client adds): typing in the
 * grid's quick search narrows the grid to the matching record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordQuickSearchTest {

    @After
    public void tearDown() {
        AppDriver.logoutAndStop();
    }

    @Test
    public void typingInTheGridsSearchNarrowsItsRecords() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Records are added on the server before the app opens the menu, so the grid's first
            // load already includes them.
            addAsset(server, "Valve 7", "V-0007");
            addAsset(server, "Gauge 3", "G-0003");
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            RecyclerView models = app.content().requireView().findViewById(R.id.list);
            waitForAssetModel(app, models);
            // waitForAssetModel has asserted that this first row exists, so the click does not hit
            // null.
            models.getChildAt(0).performClick();
            app.waitFor("the grid of assets", () -> app.content() instanceof CustomInstancesFragment);
            CustomInstancesFragment grid = (CustomInstancesFragment) app.content();
            CustomObjectActionsTest.records(app, grid);
            // Three records: the two added above plus the one the server's data already holds.
            app.waitFor("the three records", () -> grid.getShowingItems().size() == 3);

            ((EditText) grid.requireView().findViewById(R.id.searchEdit)).setText("valve");
            // names() keeps the grid's order and List.equals compares size too, so a second match
            // or a leftover record keeps the wait going until it times out.
            app.waitFor("only the matching record", () -> names(grid).equals(List.of("Valve 7")));
        }
    }

    @Test
    public void pastingOverAPickedSiteInTheFilterPanelDropsThePick() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            RecyclerView models = app.content().requireView().findViewById(R.id.list);
            waitForAssetModel(app, models);
            models.getChildAt(0).performClick();
            app.waitFor("the grid of assets", () -> app.content() instanceof CustomInstancesFragment);
            CustomObjectActionsTest.records(app, (CustomInstancesFragment) app.content());
            View panel = app.content().requireView().findViewById(R.id.toolsPanel);
            panel.findViewById(R.id.buttonSite).performClick();
            AutoCompleteTextView site = panel.findViewById(R.id.autoComplete);
            site.setText("S-00");
            // Suggestions load asynchronously after the text changes, so the drop-down is shown
            // only once the adapter holds at least one entry.
            app.waitFor("the site suggestions", () -> site.getAdapter().getCount() > 0);
            site.showDropDown();
            // Selection is set inside the loop and checked again each round, because it can be
            // lost until the drop-down list exists.
            app.waitFor("the suggestion list", () -> { site.setListSelection(0); return site.getListSelection() == 0; });
            site.performCompletion();
            assertEquals(View.VISIBLE, panel.findViewById(R.id.iconSuccess).getVisibility());

            // The user pastes another word over the picked site.
            site.getText().replace(0, site.length(), "North depot");
            assertEquals(View.GONE, panel.findViewById(R.id.iconSuccess).getVisibility());
        }
    }

    /** Adds an asset record as another client of the planner does; returns its id. */
    static int addAsset(LocalServer server, String name, String serial) throws Exception {
        // Field ids 11 and 12 with aliases name and serial belong to model 1 (co_id), the Asset
        // model; the returned id is the one RecordLinkTest puts into its link.
        return CustomObjectActionsTest.createRecord(server, "planner", "planner-pass", "{\"co_id\":1,\"dynamic\":["
                + "{\"id\":11,\"alias\":\"name\",\"value\":\"" + name + "\"},"
                + "{\"id\":12,\"alias\":\"serial\",\"value\":\"" + serial + "\"}]}");
    }

    /** Waits until the menu shows the Asset model with its fields and grid layout. */
    static void waitForAssetModel(AppDriver app, RecyclerView models) throws InterruptedException {
        // Waits for a synced model list rather than a fixed delay; an empty adapter means the sync
        // has not finished yet.
        app.waitForSync("the synced models", () -> models.getAdapter().getItemCount() > 0);
        CustomObjectActionsTest.modelRow(app, 1, "Assets", "the model's fields and grid layout", DependencyInjector.getInstance(CustomLayoutProvider.class));
        // Callers click getChildAt(0), so this asserts the row is laid out before returning.
        assertNotNull(models.getChildAt(0));
    }

    /**
     * Builds the names of the records the grid currently shows, in display order, reading each
     * record's "name" value.
     */
    private static List<String> names(CustomInstancesFragment grid) {
        List<String> out = new ArrayList<>();
        for (CustomInstance record : grid.getShowingItems()) {
            out.add(CustomObjectScreensTest.value(record, "name"));
        }
        return out;
    }
}
