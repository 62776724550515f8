package com.lanberix.streamline.co.ui;

import static com.lanberix.streamline.co.ui.CustomObjectActionsTest.openGrid;
import static com.lanberix.streamline.co.ui.CustomObjectActionsTest.openRecord;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsAdapter;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsPageFragment;
import com.lanberix.streamline.co.ui.fragments.form.FormListFieldItem;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.dialog.reference.ReferenceDialogFragment;
import com.lanberix.streamline.ui.dialog.reference.list.RecordViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs a record's form field opens, on a meter (model 70): the reference picker searches
 * the referenced model's records on the server by typed text and puts the picked one in the field.
 * (The list-of-references and global reference pickers: CustomObjectListReferenceTest,
 * CustomObjectGlobalReferenceTest, each in a JVM of its own.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectReferenceTest {

    @After
    public void tearDown() {
        AppDriver.logoutAndStop();
    }

    static CustomFieldsFragment openMeter(AppDriver app, int id) throws InterruptedException {
        return openRecord(app, openGrid(app, 70, "Meters"), id);
    }

    /** Taps the form's field until its dialog shows: a tap while the form still rebuilds its page is lost. */
    static <T extends Fragment> T tapUntilShown(AppDriver app, Fragment form, String title, Class<T> type) throws InterruptedException {
        List<T> dialog = new ArrayList<>();
        for (int tap = 0; tap < 4 && dialog.isEmpty(); tap++) {
            clickField(app, form, title);
            long until = System.currentTimeMillis() + 8_000;
            app.waitFor("the dialog of " + title, () -> {
                T shown = shown(app, type);
                if (shown != null && shown.getView() != null) {
                    dialog.add(shown);
                }
                return !dialog.isEmpty() || System.currentTimeMillis() > until;
            });
        }
        assertTrue("no dialog of " + title, !dialog.isEmpty());
        return dialog.get(0);
    }

    static List<String> texts(Fragment form) {
        List<String> texts = new ArrayList<>();
        CustomObjectScreensTest.collectTexts(form.requireView(), texts);
        return texts;
    }

    @Test
    public void referenceFieldPicksARecordFoundByTypedText() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            CustomFieldsFragment form = openMeter(app, 7001);

            clickField(app, form, "Metered asset");
            ReferenceDialogFragment[] dialog = new ReferenceDialogFragment[1];
            app.waitFor("the reference picker", () -> (dialog[0] = shown(app, ReferenceDialogFragment.class)) != null
                    && dialog[0].getView() != null);
            View picker = dialog[0].requireView();
            ((EditText) picker.findViewById(R.id.search_edit)).setText("UMP 1");
            RecyclerView found = picker.findViewById(R.id.recycler_view);
            View[] asset = new View[1];
            app.waitFor("the found asset", () -> {
                asset[0] = null;
                for (int i = 0; i < found.getChildCount(); i++) {
                    if (found.getChildViewHolder(found.getChildAt(i)) instanceof RecordViewHolder) {
                        asset[0] = asset[0] == null ? found.getChildAt(i) : found;
                    }
                }
                return asset[0] != null && asset[0] != found;
            });
            List<String> texts = new ArrayList<>();
            CustomObjectScreensTest.collectTexts(asset[0], texts);
            assertTrue(texts.toString(), texts.contains("Name: Pump 1"));
            asset[0].performClick();
            app.waitFor("the picker closed", () -> shown(app, ReferenceDialogFragment.class) == null);
            app.waitFor("the picked asset in the field", () -> "101".equals(value(form, "asset")));
        }
    }

    /** A form rule's value for the reference field that the field's change callback rejects leaves no referenced record behind. */
    @Test
    public void referenceValueRejectedOnChangeLeavesTheFieldEmpty() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        data.getAsJsonObject("co_resources").getAsJsonObject("70").add("ui_rules", JsonParser.parseString("[{\"id\":720,"
                + "\"name\":\"Asset kept\",\"event\":\"on_load\",\"order\":1,\"script\":\"p.record.getField('asset').onChange("
                + "function(o, n) { return false; }); p.record.setValue('asset', 101); p.record.setValue('reading', 'ruled'); true;\"}]"));
        File copy = File.createTempFile("co-meter-rule", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        try (LocalServer server = new LocalServer(copy.getPath())) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            CustomFieldsFragment form = openMeter(app, 7001);
            app.waitFor("the rule run", () -> "ruled".equals(value(form, "reading")));
            for (CField f : form.getCurrentInstanceFields()) {
                if ("asset".equals(f.getAlias())) {
                    assertNull(f.getValueBySpecifyType());
                }
            }
        }
    }

    static String value(CustomFieldsFragment form, String alias) {
        if (form.getCurrentInstanceFields() == null) {
            return null; // the form still loads its record
        }
        for (CField f : form.getCurrentInstanceFields()) {
            if (alias.equals(f.getAlias())) {
                return f.getValue();
            }
        }
        return null;
    }

    static void clickField(AppDriver app, Fragment form, String title) throws InterruptedException {
        View[] field = new View[1];
        app.waitFor("the field " + title, () -> {
            // Only a live page of the form: a rebuilt form's old pages keep their views a while.
            // Its list is scrolled to the field's row as a user would; a row laid out only by the
            // test is recycled by the screen's next layout, and a tap on it has no list position.
            field[0] = null;
            for (Fragment page : form.getChildFragmentManager().getFragments()) {
                if (field[0] == null && page instanceof CustomFieldsPageFragment && page.isResumed() && page.getView() != null) {
                    RecyclerView rows = page.getView().findViewById(R.id.listView);
                    CustomFieldsAdapter adapter = (CustomFieldsAdapter) rows.getAdapter();
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (adapter.getItem(i) instanceof FormListFieldItem && title.equals(((FormListFieldItem) adapter.getItem(i)).field.getName())
                                && rows.findViewHolderForLayoutPosition(i) == null) {
                            rows.scrollToPosition(i);
                        }
                    }
                    field[0] = rows.isLayoutRequested() ? null : clickableWithText(page.getView(), title);
                }
            }
            return field[0] != null;
        });
        field[0].performClick();
    }

    /**
     * The texts the form shows; each live page's list is then scrolled on past its last shown row
     * (back to the first after the last), as a user reads on, for the next call to see those.
     */
    static List<String> shownTexts(Fragment form) {
        List<String> texts = new ArrayList<>();
        CustomObjectScreensTest.collectTexts(form.requireView(), texts);
        for (Fragment page : form.getChildFragmentManager().getFragments()) {
            if (page instanceof CustomFieldsPageFragment && page.isResumed() && page.getView() != null) {
                RecyclerView rows = page.getView().findViewById(R.id.listView);
                if (!rows.isLayoutRequested() && rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0
                        && rows.getLayoutManager() instanceof LinearLayoutManager) {
                    int next = ((LinearLayoutManager) rows.getLayoutManager()).findLastVisibleItemPosition() + 1;
                    rows.scrollToPosition(next < rows.getAdapter().getItemCount() ? next : 0);
                }
            }
        }
        return texts;
    }

    static <T extends Fragment> T shown(AppDriver app, Class<T> type) {
        for (Fragment f : app.main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The view a tap on the shown text reaches: the text's nearest clickable ancestor. */
    static View clickableWithText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
