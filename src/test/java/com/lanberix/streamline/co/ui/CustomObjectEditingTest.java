/*
 * Drives the meters model (70) end to end against a LocalServer. One test follows a user through
 * record 7002's form: it opens the embedded-page section and checks the loaded URL, then runs the
 * form's FAB action. It then types a reading into a cell of editable view 704 and checks the
 * server's values, read over a separate session. Last it checks that chart view 710 draws the
 * typed reading. The other test feeds related items straight into the form page's
 * CustomFieldsAdapter and counts its rows. Each UI step polls with app.waitFor, because screens,
 * sync and server calls finish asynchronously.
 */
package com.lanberix.streamline.co.ui;

import static com.lanberix.streamline.co.ui.CustomObjectActionsTest.fabAction;
import static com.lanberix.streamline.co.ui.CustomObjectActionsTest.openGrid;
import static com.lanberix.streamline.co.ui.CustomObjectActionsTest.records;
import static com.lanberix.streamline.co.ui.CustomObjectActionsTest.serverValue;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.clickableWithText;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.shownTexts;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.openMeter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsAdapter;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsPageFragment;
import com.lanberix.streamline.co.ui.fragments.form.FormListRelatedItem;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.co_report.COReportFragment;
import com.lanberix.streamline.ui.fragments.embedded_page.EmbeddedPageFragment;
import com.lanberix.streamline.ui.fragments.co_report.views.COReportGraphView;
import com.lanberix.streamline.ui.widget.customtable.CellView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.List;

/**
 * Records of model 70 ("Meters"): the embedded page of a record's form section, a form action run
 * on the opened record, a value typed into a cell of the model's editable view, and the model's CO
 * report charting what was typed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectEditingTest {

    @After
    public void tearDown() {
        // Logs out and stops the app after every test, so each test starts from the login again.
        AppDriver.logoutAndStop();
    }

    @Test
    public void formActionAndInlineCellEditReachTheServer() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            // openMeter leaves record 7002's form open as the current content.
            CustomFieldsFragment form = openMeter(app, 7002);

            // The form's section with an embedded page opens the page with the record's values.
            View[] section = new View[1];
            // The section is polled, because the form may not have laid it out yet. The
            // one-element array lets the lambda hand the found view back out.
            app.waitFor("the section with the embedded page", () -> {
                section[0] = clickableWithText(form.requireView(), "Meter page");
                if (section[0] == null) {
                    shownTexts(form);
                }
                return section[0] != null;
            });
            section[0].performClick();
            app.waitFor("the embedded page", () -> app.content() instanceof EmbeddedPageFragment);
            String[] url = new String[1];
            // The URL comes from the Robolectric shadow of the first WebView under the page.
            // Polling continues until that WebView has loaded something.
            app.waitFor("the page's address", () -> {
                WebView web = AppDriver.find(app.content().requireView(), WebView.class);
                url[0] = web == null ? null : shadowOf(web).getLastLoadedUrl();
                return url[0] != null;
            });
            // The URL itself is the failure message, so a mismatch shows what was loaded.
            assertTrue(url[0], url[0].startsWith("https://pages.example.com/meter") && url[0].contains("G-3"));
            // Back leaves the embedded page for the record's form, where the FAB action is
            // offered.
            app.main.onBackPressed();
            app.waitFor("the meter's form again", () -> app.content() instanceof CustomFieldsFragment);

            // fabAction waits until the chip exists and the FAB is open before returning it.
            fabAction(app, "Mark checked").performClick();
            app.waitFor("the action's result on the server", () -> "checked".equals(serverValue(server, 7002, "reading")));
            // Record 7001 still holds 1024, so the action changed only the opened record.
            assertEquals("1024", serverValue(server, 7001, "reading"));

            // The action leads back to the view; the user picks the editable one and types a reading.
            app.waitFor("the meters' grid", () -> app.content() instanceof CustomInstancesFragment);
            // The grid is captured before switching views, so the wait below checks that this same
            // fragment now shows view 704.
            CustomInstancesFragment meters = (CustomInstancesFragment) app.content();
            CustomObjectActionsTest.switchView(app, 704);
            app.waitFor("the editable view", () -> meters.getSelectedCustomView().getId() == 704);
            // records waits for rows and, if the view lists a group first, opens it.
            ListView cells = records(app, meters);
            EditText[] edit = new EditText[1];
            // On each poll, cell either returns the cell showing 1024 or scrolls the list on past
            // its last shown row. A found cell is tapped, which should give it an EditText, and
            // polling ends once that editor is shown.
            app.waitFor("the cell's editor", () -> {
                CellView cell = CustomObjectActionsTest.cell(cells, "1024");
                if (cell != null) {
                    cell.performClick();
                    edit[0] = CustomObjectActionsTest.editor(cell);
                }
                return edit[0] != null && edit[0].isShown();
            });
            edit[0].setText("1187.5");
            // IME_ACTION_DONE commits the typed text as the keyboard's Done key would.
            edit[0].onEditorAction(EditorInfo.IME_ACTION_DONE);
            // Leaving the grid pushes its edited records.
            app.main.onBackPressed();
            // The value is polled, because the push of the edited record finishes asynchronously.
            app.waitFor("the typed reading on the server", () -> "1187.5".equals(serverValue(server, 7001, "reading")));
            // 7002 still reads "checked", so the inline edit touched only 7001.
            assertEquals("checked", serverValue(server, 7002, "reading"));

            // The model's chart view is a CO report: its chart is drawn in a WebView from the
            // server's report of the records as they now are.
            CustomObjectScreensTest.openCOMainMenu(app);
            // The grid is reopened from the main menu, and the switch to view 710 should give a
            // COReportFragment.
            openGrid(app, 70, "Meters");
            CustomObjectActionsTest.switchView(app, 710);
            app.waitFor("the CO report", () -> app.content() instanceof COReportFragment);
            String[] page = new String[1];
            app.waitFor("the chart of the readings", () -> {
                // The chart's HTML is the data of its last loadDataWithBaseURL, read from the
                // shadow. The wait ends only once the "Meter readings" report has been loaded.
                COReportGraphView chart = AppDriver.find(app.content().requireView(), COReportGraphView.class);
                ShadowWebView.LoadDataWithBaseURL loaded = chart == null ? null : shadowOf(chart).getLastLoadDataWithBaseURL();
                page[0] = loaded == null ? null : loaded.data;
                return page[0] != null && page[0].contains("Meter readings");
            });
            // Both the typed 1187.5 and the other meter's name must be in the chart, so the report
            // covers the records as they now are.
            assertTrue(page[0], page[0].contains("1187.5") && page[0].contains("Water meter W-17"));
        }
    }

    /** The related section of a record's form goes when its related items do, and comes back once. */
    @Test
    public void relatedSectionGoesWithItsItemsAndComesBackOnce() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            CustomFieldsFragment form = openMeter(app, 7002);
            CustomFieldsAdapter[] rows = new CustomFieldsAdapter[1];
            // The assignment inside the condition keeps the adapter. pageRows stays null until a
            // page fragment is resumed with a view.
            app.waitFor("the form's page", () -> (rows[0] = pageRows(form)) != null && rows[0].getItemCount() > 0);
            // This is the baseline count with no related items; the field rows alone.
            int fieldRows = rows[0].getItemCount();
            List<FormListRelatedItem> related = Collections.singletonList(new FormListRelatedItem("127.0.0.1", 1, "Visits", "0"));

            rows[0].updateRelatedItems(related);
            rows[0].updateRelatedItems(Collections.emptyList());
            // After adding and then clearing, the count falls back to the baseline, so clearing
            // removes the whole section, header included.
            assertEquals(fieldRows, rows[0].getItemCount());
            // Adding the same item again must add it once: with 5 field rows the count becomes 7,
            // not 9.
            rows[0].updateRelatedItems(related);
            // The section's header and its one item.
            assertEquals(fieldRows + 2, rows[0].getItemCount());
        }
    }

    /**
     * Returns the adapter of the first resumed page fragment with a view, or null if none has one.
     * The cast assumes that page's listView holds a CustomFieldsAdapter.
     */
    private static CustomFieldsAdapter pageRows(CustomFieldsFragment form) {
        for (Fragment page : form.getChildFragmentManager().getFragments()) {
            if (page instanceof CustomFieldsPageFragment && page.isResumed() && page.getView() != null) {
                return (CustomFieldsAdapter) ((RecyclerView) page.getView().findViewById(R.id.listView)).getAdapter();
            }
        }
        return null;
    }
}
