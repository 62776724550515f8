/*
 * Runs a meter's journal field end to end against the local server. It logs in, opens meter 7002's
 * form, types an entry into the journal dialog and confirms it, then saves the record with the
 * Update action. It then reopens the same record from the grid and checks that the reopened dialog
 * lists the entry. openJournal opens the dialog both times by tapping "Service log" and waiting
 * until the dialog fragment is added with a view. Every step waits on a condition instead of a
 * fixed delay, so each wait also holds the steps in order.
 */
package com.lanberix.streamline.co.ui;

import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.clickField;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.openMeter;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.shown;
import static com.lanberix.streamline.co.ui.CustomObjectReferenceTest.value;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.dialog.journal.JournalDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A meter's journal field (model 70): the dialog takes an entry, saving the record adds it to
 * the field's journal on the server, and the dialog lists it when opened again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectJournalTest {

    @Test
    public void journalEntryIsListedAfterTheRecordIsSaved() throws Exception {
        String entry = "Diaphragm swapped after leak test";
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            CustomFieldsFragment form = openMeter(app, 7002);

            JournalDialogFragment journal = openJournal(app, form);
            ((EditText) journal.requireView().findViewById(R.id.message)).setText(entry);
            journal.requireView().findViewById(R.id.buttonPositive).performClick();
            // The confirmed text must reach the field "log" before the record is saved; saving
            // earlier would send the record without the entry.
            app.waitFor("the entry in the field", () -> entry.equals(value(form, "log")));
            CustomObjectActionsTest.fabAction(app, "Update").performClick();
            // Update returns to the meters' grid, so reaching the grid is the sign that the save
            // has been sent.
            app.waitFor("the meters' grid", () -> app.content() instanceof CustomInstancesFragment);

            CustomObjectActionsTest.openRecord(app, (CustomInstancesFragment) app.content(), 7002);
            // The `!= form` check keeps the old form from passing this wait while it is still the
            // content; only a newly built form for the reopened record counts.
            app.waitFor("the meter's form again", () -> app.content() instanceof CustomFieldsFragment && app.content() != form);
            JournalDialogFragment again = openJournal(app, (CustomFieldsFragment) app.content());
            // The rows can load after the dialog's view exists, so the texts are collected afresh
            // on each poll.
            app.waitFor("the journal listing the entry", () -> {
                RecyclerView entries = again.requireView().findViewById(R.id.recycler_view);
                List<String> texts = new ArrayList<>();
                CustomObjectScreensTest.collectTexts(entries, texts);
                return texts.contains(entry);
            });
        }
    }

    private static JournalDialogFragment openJournal(AppDriver app, CustomFieldsFragment form) throws InterruptedException {
        clickField(app, form, "Service log");
        // A one-element array lets the lambda hand back the dialog it found, since a lambda can
        // only capture effectively final locals.
        JournalDialogFragment[] dialog = new JournalDialogFragment[1];
        // getView() is checked because the fragment can be added before its view is created, and
        // the caller's requireView() would throw then.
        app.waitFor("the journal dialog", () -> (dialog[0] = shown(app, JournalDialogFragment.class)) != null
                && dialog[0].getView() != null);
        return dialog[0];
    }
}
