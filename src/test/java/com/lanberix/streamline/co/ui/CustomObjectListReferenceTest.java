/*
 * Checks a meter's list-of-references field against the local server. It opens meter 7002 and taps
 * "Pumps served" until the RTLDialogFragment picker shows. tapUntilShown retries because a tap
 * while the page rebuilds is lost. It then checks the two pump rows, confirms, and waits for the
 * picker to close. Finally it waits for the field's stored ids and for both pump names on the
 * form.
 */
package com.lanberix.streamline.co.ui;

import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.shownTexts;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.openMeter;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.shown;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.tapUntilShown;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.texts;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.value;

import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.ui.fragments.SchedulerFragmentTest;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.dialog.rtl.RTLDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A meter's list-of-references field (pumps it serves): its picker lists the pumps from the server;
 * the checked ones go into the field and show by name on the form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectListReferenceTest {

    @Test
    public void listOfReferencesFieldHoldsTheCheckedRecords() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            CustomFieldsFragment form = openMeter(app, 7002);
            RTLDialogFragment[] dialog = {tapUntilShown(app, form, "Pumps served", RTLDialogFragment.class)};
            RecyclerView rows = dialog[0].requireView().findViewById(R.id.recycler_view);
            for (String pump : new String[]{"Pump Rhone", "Pump Seine"}) {
                // Rows come from the server after the picker opens, so each pump's row is awaited
                // as a CheckBox before it is clicked.
                app.waitFor("the row " + pump, () -> {
                    return SchedulerFragmentTest.findText(rows, pump) instanceof CheckBox;
                });
                // findText runs again because the wait's result is not kept; the row was found as
                // a CheckBox just before.
                SchedulerFragmentTest.findText(rows, pump).performClick();
            }
            dialog[0].requireView().findViewById(R.id.buttonPositive).performClick();
            app.waitFor("the picker closed", () -> shown(app, RTLDialogFragment.class) == null);
            // The value is compared as the exact string "[5001, 5003]", so both the ids' order and
            // their formatting must match.
            app.waitFor("the checked pumps in the field", () -> "[5001, 5003]".equals(value(form, "pumps")));
            List<String> seen = new ArrayList<>();
            // Each shownTexts call scrolls the live pages past their last shown row. seen is never
            // cleared, so texts from every scroll position seen so far add up across polls.
            app.waitFor("the pumps' names on the form", () -> {
                seen.addAll(shownTexts(form));
                // Both names must be in one text, as one field showing both checked pumps.
                return seen.stream().anyMatch(t -> t.contains("Pump Rhone") && t.contains("Pump Seine"));
            });
        }
    }
}
