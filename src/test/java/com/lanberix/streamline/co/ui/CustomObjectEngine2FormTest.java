package com.lanberix.streamline.co.ui;

import android.widget.ListView;

import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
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
            String session = server.call(null, "users/login", "{\"login\":\"manager\",\"passwd\":\"manager-pass\"}")
                    .getAsJsonObject().get("session").getAsString();
            int added = server.call(session, "custom_instances/create", "{\"co_id\":81,\"dynamic\":["
                    + "{\"id\":811,\"alias\":\"name\",\"value\":\"Pump audit\"}]}").getAsJsonObject().get("id").getAsInt();

            AppDriver app = CustomObjectEngine2Test.openCOMainMenu(server, "mapper", "mapper-pass");
            CustomInstancesFragment grid = CustomObjectActionsTest.openGrid(app, 81, "Inspections");
            ListView list = CustomObjectActionsTest.records(app, grid);
            app.waitFor("the added inspection", () -> grid.getShowingItems().stream().anyMatch(r -> r.getID() == added));
            int row = grid.getShowingItems().indexOf(grid.getShowingItems().stream().filter(r -> r.getID() == added).findFirst().get());
            list.performItemClick(null, row, list.getAdapter().getItemId(row));
            app.waitFor("the inspection's form", () -> app.content() instanceof CustomFieldsFragment);

            // The on_load rule writes the note from the inspection's name.
            CustomFieldsFragment form = (CustomFieldsFragment) app.content();
            app.waitFor("the note the rule wrote", () -> "Inspect Pump audit".equals(CustomObjectReferenceTest.value(form, "note")));
        }
    }
}
