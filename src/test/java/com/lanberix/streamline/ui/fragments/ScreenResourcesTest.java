/*
 * Checks under Robolectric, against a LocalServer, that the debug screen's object-picker dialog
 * shows one text per row and that tapping "All" starts the meta sync. It also holds static view
 * helpers for the package's other screen tests. The test logs in with debug mode on and opens the
 * debug screen from the side menu. It reads each table row's visible texts through shownTexts and
 * collect, then taps the row that clickable finds above the "All" text. Helpers such as pick and
 * checklist depend on polling: dialogRoot and checklist return null until their screen is ready,
 * so callers wait on them before using the result.
 */
package com.lanberix.streamline.ui.fragments;

import static com.lanberix.streamline.ui.fragments.SchedulerFragmentTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.ui.fragments.debug.DebugModeFragment;
import com.lanberix.streamline.ui.fragments.login.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list dialog's rows (debug mode's object picker) show only their items, and "All" can be chosen.
 * Also holds the helpers of the other screen tests of this package (MapTicketsPinTest,
 * InventoryDialogsTest, ReportPdfExportTest, InfoTableTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenResourcesTest {

    @Test
    public void listDialogRowsShowTheirItemsAndAllIsChosen() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.startToLoginScreen();
            // Turned on before login, so the side menu built after login offers the debug item
            // with the bug icon.
            DependencyInjector.getInstance(ConfigProviderImpl.class).putBoolean("settingDebugMode", true, false);
            // Points the app at the local server before login, so the login request goes there.
            AppDriver.pointAt(server);
            app.login("tech", "tech-pass");
            // Both conditions are needed: the approved user alone can be true while the login
            // screen is still shown.
            app.waitFor("the first screen after login", () -> DependencyInjector.getInstance(UserProviderImpl.class).hasApprovedLoggedUser()
                    && !(app.content() instanceof LoginFragment));
            app.openMenuItem(R.drawable.ic_bug);
            // The view check matters because the next step calls requireView, which throws while
            // the fragment has no view yet.
            app.waitFor("the debug screen", () -> app.content() instanceof DebugModeFragment && app.content().getView() != null);
            app.content().requireView().findViewById(R.id.btn_force_sync_co_meta).performClick();
            DialogFragment pick = app.dialog("select_co_for_force_sync_dialog_tag");

            // Each row shows its item's title only: "All", then the device's custom objects.
            TableLayout table = pick.requireView().findViewById(R.id.table);
            List<String> rows = new ArrayList<>();
            // Rows with no visible text are skipped; any row showing more than one text fails with
            // its index and texts in the message.
            for (int i = 0; i < table.getChildCount(); i++) {
                List<String> texts = shownTexts(table.getChildAt(i));
                if (!texts.isEmpty()) {
                    assertEquals("row " + i + ": " + texts, 1, texts.size());
                    rows.add(texts.get(0));
                }
            }
            // If no row had text, get(0) throws instead of failing the assertion.
            assertEquals("All", rows.get(0));
            assertTrue(rows.toString(), rows.contains("Asset"));
            List<String> dialog = shownTexts(pick.requireView());
            assertFalse(dialog.toString(), dialog.contains("Scroll") || dialog.contains("Action bar cover"));

            // findText returns the text view itself, and clickable climbs to the row that holds
            // the click listener.
            clickable(findText(table, "All")).performClick();
            app.waitForToast(app.main.getString(R.string.toast_sync_co_meta_data_started));
        }
    }

    /** The rows of the event screen's checklist, once it shows them. */
    static android.widget.Adapter checklist(AppDriver app) {
        // Returns null until the container has a child, so callers can poll it; that first child
        // is taken to be the ListView.
        View container = app.content().requireView().findViewById(R.id.listViewContainer);
        return container instanceof ViewGroup && ((ViewGroup) container).getChildCount() > 0
                ? ((ListView) ((ViewGroup) container).getChildAt(0)).getAdapter() : null;
    }

    /** The view that takes the tap for this text: the text itself or the row around it. */
    static View clickable(View v) {
        // A missing text fails here as an assertion rather than as a null dereference later.
        assertNotNull(v);
        // Walks up the parents until one has a click listener; the result is null if the chain
        // ends without one.
        while (v != null && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * Depth-first, parents before children, so texts come out in layout order, e.g. a row's title
     * before the texts of its children.
     */
    static List<String> shownTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    static void collect(View view, List<String> out) {
        // A hidden or gone view prunes its whole subtree, because nothing under it is shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so an EditText showing only its hint adds nothing; buttons
        // count, being TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // For a view that is not a ViewGroup, the loop condition fails at once and no children are
        // visited.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Returns null until a DialogFragment with this tag is resumed, so callers can poll it.
     */
    static View dialogRoot(AppDriver app, String tag) {
        Fragment f = app.main.getSupportFragmentManager().findFragmentByTag(tag);
        if (!(f instanceof DialogFragment) || !f.isResumed()) {
            return null;
        }
        DialogFragment dialog = (DialogFragment) f;
        // Prefers the fragment's own view; dialogs whose content lives only in the dialog window
        // fall back to its decor view.
        return dialog.getView() != null ? dialog.getView() : dialog.getDialog().getWindow().getDecorView();
    }

    /** Types into the dialog's field (unless null), taps the suggestion with this text and presses OK. */
    static void pick(AppDriver app, String tag, int field, String typed, String item) throws InterruptedException {
        // The root is looked up again after the wait, because the polled lambda keeps no result.
        app.waitFor("the dialog " + tag, () -> dialogRoot(app, tag) != null);
        View root = dialogRoot(app, tag);
        // A null typed value skips typing, so the suggestions already listed are used.
        if (typed != null) {
            ((EditText) root.findViewById(field)).setText(typed);
        }
        ListView items = root.findViewById(R.id.listView);
        List<String> shown = new ArrayList<>();
        // shown is cleared on every poll so it mirrors the adapter's current items; it stays
        // filled after the wait for the indexOf below.
        app.waitFor("the suggestion " + item, () -> {
            shown.clear();
            for (int i = 0; items.getAdapter() != null && i < items.getAdapter().getCount(); i++) {
                // Every adapter item must be an AutoCompletable; its visual string is what gets
                // matched against item.
                shown.add(((AutoCompleteAdapter.AutoCompletable) items.getAdapter().getItem(i)).getVisualString());
            }
            return shown.contains(item);
        });
        // Position and id are both the item's index, e.g. the third suggestion gives 2 and 2; no
        // row view is passed.
        items.performItemClick(null, shown.indexOf(item), shown.indexOf(item));
        // OK is pressed only after the suggestion was clicked.
        root.findViewById(R.id.buttonPositive).performClick();
    }

    static void tapAction(AppDriver app, int id) {
        Toolbar toolbar = app.main.findViewById(R.id.toolbar);
        android.view.MenuItem action = toolbar.getMenu().findItem(id);
        // The message names the action by its resource entry name; an absent or hidden action
        // fails here.
        assertTrue("action " + app.main.getResources().getResourceEntryName(id), action != null && action.isVisible());
        // Runs the menu item's action with no flags, as a tap on it would.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** The names the inventory screen's list shows. */
    static List<String> rows(AppDriver app) {
        // Before the screen has a view, an empty list comes back, so callers can poll until names
        // appear.
        if (app.content() == null || app.content().getView() == null) {
            return new ArrayList<>();
        }
        // Each row's name comes from flex_name_object, else from title, else "?", so a row without
        // either view still counts.
        return AppDriver.rows(app.content().requireView().findViewById(R.id.listView), row -> {
            TextView name = row.findViewById(R.id.flex_name_object);
            if (name == null) {
                name = row.findViewById(R.id.title);
            }
            return name == null ? "?" : name.getText().toString();
        });
    }

    /** The names of the top-level objects of a site's inventory as the server holds it. */
    static List<String> names(JsonElement inventory) {
        List<String> out = new ArrayList<>();
        // Expects an object with an "objects" array whose elements each hold a string "n"; e.g.
        // {"objects":[{"n":"Pump"}]} gives ["Pump"].
        JsonArray objects = inventory.getAsJsonObject().getAsJsonArray("objects");
        for (JsonElement e : objects) {
            out.add(e.getAsJsonObject().get("n").getAsString());
        }
        return out;
    }

    static void findPdfs(File dir, List<File> out) {
        // listFiles gives null for a non-directory or a read error, which the loop guard treats as
        // empty.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                findPdfs(files[i], out);
            } else if (files[i].getName().endsWith(".pdf")) {
                out.add(files[i]);
            }
        }
    }
}
