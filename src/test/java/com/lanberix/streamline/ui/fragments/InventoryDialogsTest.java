/*
 * Walks the inventory screen end to end against a local server: it chooses a site, adds an object
 * through a simulated barcode scan, moves an asset to another site, and sends the changes. Dialogs
 * are found by their tag and driven through ScreenResourcesTest helpers. After the send, the
 * result is checked on the server itself, under a separate manager session, by listing each site's
 * inventory.
 */
package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.activity.zxing.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The inventory's add-object dialog (scan a part number, pick the part) and move-asset dialog (pick the site) show and work; the send reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InventoryDialogsTest {

    @Test
    public void inventoryAddsAScannedObjectAndMovesAnAsset() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Camera permission is granted up front; the test expects tapping the scan row to
            // start the scanner straight away.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            app.openMenuItem(R.drawable.ic_sliding_inventory);
            // Inventory opens with the manual site dialog; typing "S-001" in its search field
            // narrows it to the row that is picked.
            ScreenResourcesTest.pick(app, "site login manually dialog", R.id.searchEdit, "S-001", "S-001 (Main office)");
            app.waitFor("the site's inventory", () -> app.content() instanceof InventoryOldObjectFragment && !ScreenResourcesTest.rows(app).isEmpty());

            // Add: scan the rectifier's part number in the add dialog, pick the part, save it.
            ScreenResourcesTest.tapAction(app, R.id.menu_item_inventory_old_add);
            View scanRow = ScreenResourcesTest.dialogRoot(app, "inventory add product to root").findViewById(R.id.ll_scan_bar_code);
            scanRow.performClick();
            // The scanner launch is taken from the main activity's started-for-result queue and
            // answered with a scan result, as the scanner would on success.
            Intent scan = shadowOf(app.main).getNextStartedActivityForResult().intent;
            assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
            shadowOf(app.main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CaptureActivity.SCAN_RESULT, "RM-2000"));
            // After the result, the add dialog must hold the scanned code in its text field before
            // the part can be picked.
            app.waitFor("the add dialog again, with the code", () -> {
                View root = ScreenResourcesTest.dialogRoot(app, "inventory add product to root");
                return root != null && "RM-2000".equals(((EditText) root.findViewById(R.id.edit_text)).getText().toString());
            });
            // Null is passed in place of a search text, relying on the code already in the field
            // to list the rectifier.
            ScreenResourcesTest.pick(app, "inventory add product to root", R.id.edit_text, null, "Rectifier (RM-2000)");
            app.waitFor("the new object's properties", () -> ScreenResourcesTest.rows(app).contains("Serial Number"));
            ScreenResourcesTest.tapAction(app, R.id.menu_item_inventory_old_save);
            // An exact list checks both the order and that the save added one row without dropping
            // any.
            app.waitFor("the new object in the list", () -> ScreenResourcesTest.rows(app).equals(List.of("Cabinet 1", "Battery pack", "Rectifier")));

            // Move: the battery's context menu, "Move asset", to site S-002.
            ListView list = app.content().requireView().findViewById(R.id.listView);
            // The battery pack is the second row, index 1, of the list just checked.
            View battery = AppDriver.row(list, 1);
            // A zero-height list means nothing is laid out, and the context menu would have no row
            // to anchor to.
            assertTrue("the battery's row is on the screen", battery != null && list.getHeight() > 0);
            list.showContextMenuForChild(battery);
            // The context menu is shown as an alert dialog; its first entry must be the move
            // action tapped next.
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Move asset", menu.getListView().getAdapter().getItem(0).toString());
            menu.getListView().performItemClick(null, 0, 0);
            ScreenResourcesTest.pick(app, "Move asset dialog", R.id.et_to, "North", "S-002 (North depot)");

            // The add and the move are only sent to the server with this action; the toast
            // confirms the server accepted them.
            ScreenResourcesTest.tapAction(app, R.id.menu_item_inventory_old_send);
            app.waitForToast("All changes were successfully applied");
            // A separate manager login gives a session independent of the app's, for reading back
            // what was stored.
            String session = server.call(null, "users/login", "{\"login\":\"manager\",\"passwd\":\"manager-pass\"}")
                    .getAsJsonObject().get("session").getAsString();
            // Site 1 keeps the cabinet and gains the rectifier, while the battery pack now belongs
            // to site 2, so both changes reached the server.
            assertEquals(List.of("Cabinet 1", "Rectifier"), ScreenResourcesTest.names(server.call(session, "inventory/show/site", "{\"id\":1}")));
            assertEquals(List.of("Battery pack"), ScreenResourcesTest.names(server.call(session, "inventory/show/site", "{\"id\":2}")));
        }
    }
}
