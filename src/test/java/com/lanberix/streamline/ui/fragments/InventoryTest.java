/*
 * Robolectric tests drive the Inventory screen through AppDriver against a LocalServer that each
 * test opens and closes in try-with-resources. Both tests start from openSiteInventory, which
 * leaves the app on the site's object list. The first test then opens the battery's properties,
 * ticks one and sends it through a toolbar action. It then reads the server's copy through a
 * separate manager session (siteObjects) and picks values out of the JSON with object and value.
 * The second test renames a top-level object through its context menu and the edit dialog.
 */
package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The side menu's Inventory: pick a site, see its objects, change an object's property and send
 * it; the server keeps the change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InventoryTest {

    @After
    public void stopApplication() {
        // Stops the application instance after each test, since each test logs in again through
        // AppDriver.
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void siteInventoryIsListedAndAChangedPropertyIsSent() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = openSiteInventory(server);
            // Rows come in list order, so index 1 is "Battery pack"; the taps below depend on
            // this.
            assertEquals(List.of("Cabinet 1", "Battery pack"), ScreenResourcesTest.rows(app));

            // The battery's properties: tick "Tested" and send.
            ListView list = list(app);
            // Row 1 is the battery; its property button opens the object's property list in place
            // of the object list.
            AppDriver.row(list, 1).findViewById(R.id.btn_property).performClick();
            // Serial Number sits at position 0 and Tested at position 1, which the item click
            // below relies on.
            app.waitFor("the battery's properties", () -> ScreenResourcesTest.rows(app).equals(List.of("Serial Number", "Tested")));
            // The list is looked up again from the current content, then position 1 ("Tested") is
            // clicked to tick it.
            list(app).performItemClick(null, 1, 1);
            // Fails with the action's resource name if the send action is missing or hidden,
            // rather than silently doing nothing.
            tapAction(app, R.id.menu_item_inventory_old_send);
            app.waitForToast("All changes were successfully applied");

            // BAT-9 is the battery's id on the server; its properties are nested under its own
            // "objects" array with ids such as "BAT-9-tested".
            JsonObject battery = object(siteObjects(server), "BAT-9");
            assertEquals("true", value(battery, "BAT-9-tested"));
            // The serial number keeps its stored value, so sending the tick left the other
            // property as it was.
            assertEquals("BP-9", value(battery, "BAT-9-sn"));
        }
    }

    @Test
    public void aTopLevelObjectIsRenamedFromItsContextMenu() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = openSiteInventory(server);
            ListView list = list(app);
            // Opens the context menu as a long press on row 1, the battery, would.
            list.showContextMenuForChild(AppDriver.row(list, 1));
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2); // "Edit"
            // The edit dialog is looked up by its fragment tag.
            DialogFragment edit = app.dialog("edit flex base");
            // The dialog's first EditText holds the name.
            AppDriver.find(edit.requireDialog().getWindow().getDecorView(), EditText.class).setText("Battery pack 2");
            edit.requireDialog().findViewById(R.id.buttonPositive).performClick();
            // Only row 1 changes; row 0 keeps "Cabinet 1".
            app.waitFor("the new name", () -> ScreenResourcesTest.rows(app).equals(List.of("Cabinet 1", "Battery pack 2")));
        }
    }

    /** Logs in, taps Inventory in the side menu and picks site S-001 in its dialog. */
    public static AppDriver openSiteInventory(LocalServer server) throws Exception {
        // A phone's network location (A-GPS) is on too; else the app's GPS lock dialog holds the queue.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Inventory needs a logged-in user; tech is the technician account that data.json seeds.
        AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
        app.openMenuItem(R.drawable.ic_sliding_inventory);
        // The site dialog offers suggestions; typing "S-001" and picking the "S-001 (Main office)"
        // entry chooses the site.
        app.pickSuggestion("site login manually dialog", "S-001", "S-001 (Main office)");
        // Waits for both the fragment and at least one row, because the fragment can appear before
        // its list is filled.
        app.waitFor("the site's inventory", () -> app.content() instanceof InventoryOldObjectFragment && !ScreenResourcesTest.rows(app).isEmpty());
        return app;
    }

    /**
     * Taps a toolbar action by menu id, first asserting that the item exists and is visible, as a
     * user could only tap a visible one.
     */
    private static void tapAction(AppDriver app, int id) {
        Toolbar toolbar = app.main.findViewById(R.id.toolbar);
        android.view.MenuItem action = toolbar.getMenu().findItem(id);
        assertTrue("action " + app.main.getResources().getResourceEntryName(id), action != null && action.isVisible());
        // performIdentifierAction runs the item's handler as a tap would; 0 means no extra flags.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static ListView list(AppDriver app) {
        // The list inside the current content fragment, so it follows whichever screen is shown.
        return app.content().requireView().findViewById(R.id.listView);
    }

    /**
     * Linear scan comparing each element's "id" string; the first match wins, and a miss throws an
     * AssertionError that prints the whole array to show what the server held.
     */
    private static JsonObject object(com.google.gson.JsonArray objects, String id) {
        for (JsonElement e : objects) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no object " + id + " in " + objects);
    }

    /**
     * Finds the property by id in the object's nested "objects" and returns its "v" as a string,
     * or null when the property has no "v"; for example value(battery, "BAT-9-sn") gives "BP-9".
     */
    private static String value(JsonObject object, String id) {
        JsonElement v = object(object.getAsJsonArray("objects"), id).get("v");
        return v == null ? null : v.getAsString();
    }

    /** Site S-001's inventory as the server now holds it, read as another client does. */
    private static com.google.gson.JsonArray siteObjects(LocalServer server) throws Exception {
        // A null session logs in as manager and yields a fresh session token, so the read does not
        // go through the app's own tech session.
        String session = server.call(null, "users/login", "{\"login\":\"manager\",\"passwd\":\"manager-pass\"}")
                .getAsJsonObject().get("session").getAsString();
        // The site is requested by its numeric id, 1.
        return server.call(session, "inventory/show/site", "{\"id\":1}").getAsJsonObject().getAsJsonArray("objects");
    }
}
