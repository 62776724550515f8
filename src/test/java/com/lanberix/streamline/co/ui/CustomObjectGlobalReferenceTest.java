/*
 * Checks a meter's reading-source field by picking a record twice on one open form, first from the
 * Visit model and then from the Pump model. pick drives both dialogs in turn, the model list and
 * then the record picker, waiting at each step for their views before clicking.
 */
package com.lanberix.streamline.co.ui;

import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.clickableWithText;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.openMeter;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.shown;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.tapUntilShown;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.value;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.global_reference.GlobalReferenceDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A meter's global reference field (its reading's source): the picker offers the field's models,
 * then the picked model's records from the server; the picked record goes into the field as model:id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectGlobalReferenceTest {

    @Test
    public void globalReferenceFieldHoldsARecordOfThePickedModel() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            // Opens meter record 7002, whose source field both picks write into.
            CustomFieldsFragment form = openMeter(app, 7002);
            pick(app, form, "Visit", "Meter reading");
            // The value 60:6002 reads as model 60, record 6002.
            app.waitFor("the visit in the field", () -> "60:6002".equals(value(form, "source")));
            // The other model's picker lists its records too (drawn from its list view's layout).
            pick(app, form, "Pump", "Pump Nord");
            // The second pick replaces the first: the field ends as 50:5002 alone.
            app.waitFor("the pump in the field", () -> "50:5002".equals(value(form, "source")));
        }
    }

    /** Opens the field's picker, picks the model, then taps its record showing this text. */
    private static void pick(AppDriver app, CustomFieldsFragment form, String model, String record) throws InterruptedException {
        ListDialogFragment[] models = {tapUntilShown(app, form, "Reading source", ListDialogFragment.class)};
        app.waitFor("the models", () -> clickableWithText(models[0].requireView(), model) != null);
        clickableWithText(models[0].requireView(), model).performClick();
        GlobalReferenceDialogFragment[] dialog = new GlobalReferenceDialogFragment[1];
        // The dialog goes into a one-element array because a lambda cannot assign a local; the
        // wait also needs its view, since the recycler view is looked up from it next.
        app.waitFor("the " + model + " picker", () -> (dialog[0] = shown(app, GlobalReferenceDialogFragment.class)) != null && dialog[0].getView() != null);
        RecyclerView found = dialog[0].requireView().findViewById(R.id.recycler_view);
        View[] row = new View[1];
        app.waitFor("the " + model + " " + record, () -> {
            // row is reset on each check and every child is scanned, so the last visible row whose
            // texts contain record wins; the match is a substring test on the list's text form.
            row[0] = null;
            for (int i = 0; i < found.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                CustomObjectScreensTest.collectTexts(found.getChildAt(i), texts);
                if (texts.toString().contains(record)) {
                    row[0] = found.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        row[0].performClick();
        // Waiting for the picker to close keeps the next pick, or the caller's value check, from
        // running while this dialog is still shown.
        app.waitFor("the picker closed", () -> shown(app, GlobalReferenceDialogFragment.class) == null);
    }
}
