package com.lanberix.streamline.co.ui;

import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An inspection's form on engine 2 (model 81): opening it runs the model's on_load rule (821), a
 * Plasticine script under Rhino that writes the note from the inspection's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectEngine2FormTest {

    @Test
    public void inspectionsFormRunsItsLoadRule() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Another client adds an inspection without a note.
            int added = CustomObjectActionsTest.createRecord(server, "manager", "manager-pass", "{\"co_id\":81,\"dynamic\":["
                    + "{\"id\":811,\"alias\":\"name\",\"value\":\"Pump audit\"}]}");

            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server, "mapper", "mapper-pass");
            CustomFieldsFragment form = CustomObjectActionsTest.openRecord(app, CustomObjectActionsTest.openGrid(app, 81, "Inspections"), added);

            // The on_load rule writes the note from the inspection's name.
            app.waitFor("the note the rule wrote", () -> "Inspect Pump audit".equals(CustomObjectReferenceTest.value(form, "note")));
        }
    }
}
