/*
 * Drives the app end to end under Robolectric against a LocalServer to exercise the side menu's
 * equipment check and knowledge database. Each test logs in as the technician through AppDriver,
 * opens a menu entry by its drawable id, and waits on the fragment shown in the content area
 * before acting on its views. The equipment test puts a RecordingFront between app and server so
 * it can read back the body posted to equipment/approve; the knowledge test checks only what the
 * screens show.
 */
package com.lanberix.streamline.ui.fragments;

import static com.lanberix.streamline.ui.fragments.SchedulerFragmentTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.net.RecordingFront;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Proxy;

/**
 * The side menu's utilities (data.json: tech has every feature, so all four show; RF and TX in
 * RfAndTxScreensTest): the equipment check (equipment, equipment/approve) and the knowledge
 * database (knowledge, knowledge/show).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToolsScreensTest {

    /**
     * JUnit runs this after each test, even a failed one, so the application instance is stopped
     * before the next test logs in again.
     */
    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void equipmentCheckMarksItemsAndSendsTheReasonForAMissingOne() throws Exception {
        // Resources close in reverse order, the front before the server it forwards to; logging in
        // at the front's host and port routes the app's requests through it so lastSent can read
        // them.
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            AppDriver app = AppDriver.loginAt(front.host(), front.port(), "tech", "tech-pass");
            app.openMenuItem(R.drawable.ic_sliding_equipment);
            // The adapter is set after the fragment appears, so the wait also needs it non-null
            // before groups can be counted.
            app.waitFor("the equipment", () -> app.content() instanceof EquipmentFragment && ((EquipmentFragment) app.content()).adapter != null);
            EquipmentFragment screen = (EquipmentFragment) app.content();
            assertEquals("Van kit and Safety kit", 2, screen.adapter.getGroupCount());
            assertEquals("Multimeter", screen.adapter.getChild(0, 1).getName());

            // The ladder is at hand (a tap); the multimeter is not (long press, a reason).
            screen.listView.expandGroup(0);
            // Expanding only schedules the child rows; idling the main looper lays them out before
            // the item click below.
            shadowOf(Looper.getMainLooper()).idle();
            // Flat position 1 is the first child of expanded group 0, since position 0 is the
            // group header, so this plain tap marks child (0, 0) available.
            screen.listView.performItemClick(null, 1, 1);
            assertEquals(true, screen.adapter.getChild(0, 0).isAvailable());
            // The packed position encodes group 0, child 1, so the menu info built below points at
            // the multimeter as a long press on that row would.
            long multimeter = ExpandableListView.getPackedPositionForChild(0, 1);
            // The long-press menu is simulated by handing the fragment a proxy item whose menu
            // info carries the packed position and row id 2, the id later expected in the sent
            // list.
            screen.onContextItemSelected(contextItem(R.id.mark_unavailable, new ExpandableListView.ExpandableListContextMenuInfo(null, multimeter, 2)));
            // Marking an item unavailable opens this reason dialog; the typed text is what the
            // approve request carries for that item.
            DialogFragment reason = app.dialog("equipment_reason");
            AppDriver.find(reason.requireDialog().getWindow().getDecorView(), EditText.class).setText("Left at the depot");
            reason.requireDialog().findViewById(R.id.buttonPositive).performClick();
            assertEquals(true, screen.adapter.getChild(0, 1).isUnavailable());

            screen.onMenuItemSelected(new RoboMenuItem(R.id.menu_item_done));
            app.waitForToast(app.main.getString(R.string.sent_successfully));
            // Only the first entry of the sent list is checked, expected to be the multimeter with
            // the reason typed above.
            JsonObject missing = front.lastSent("equipment/approve").get("list").getAsJsonArray().get(0).getAsJsonObject();
            assertEquals(2, missing.get("id").getAsInt());
            assertEquals("Left at the depot", missing.get("reason").getAsString());
        }
    }

    @Test
    public void knowledgeSearchOpensAnArticleThatIsThenKeptForOfflineReading() throws Exception {
        try (LocalServer server = new LocalServer()) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with storage, where articles are kept
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            app.openMenuItem(R.drawable.ic_sliding_kdb);
            app.waitFor("the knowledge database", () -> app.content() instanceof KnowledgeDBFragment);
            ListView list = ((KnowledgeDBFragment) app.content()).listView;
            // When a ListView has header views, getAdapter returns a wrapper whose count includes
            // them, so this count covers the search panel as well as the article rows.
            app.waitFor("all articles under the search panel", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

            ((EditText) list.findViewById(R.id.editSearch)).setText("battery");
            list.findViewById(R.id.buttonSearch).performClick();
            app.waitFor("the articles found", () -> list.getAdapter().getCount() == 2);
            android.view.View battery = AppDriver.row(list, 1);
            assertNotNull(findText(battery, "Battery swap"));
            list.performItemClick(battery, 1, 1);
            app.waitFor("the article", () -> app.content() instanceof KnowledgeArticleFragment);
            assertEquals("Battery swap", ((KnowledgeArticleFragment) app.content()).getSubTitle());

            // Reopening the menu entry gives a fresh KnowledgeDBFragment; its view is needed
            // before the stored tab can be clicked.
            app.openMenuItem(R.drawable.ic_sliding_kdb);
            app.waitFor("the knowledge database", () -> app.content() instanceof KnowledgeDBFragment && app.content().getView() != null);
            KnowledgeDBFragment again = (KnowledgeDBFragment) app.content();
            again.requireView().findViewById(R.id.tabStored).performClick();
            // A header count of 0 makes the count exact, so one row here is the single article
            // opened above.
            app.waitFor("the stored articles", () -> again.listView.getHeaderViewsCount() == 0 && again.listView.getAdapter() != null
                    && again.listView.getAdapter().getCount() == 1);
            assertNotNull(findText(AppDriver.row(again.listView, 0), "Battery swap"));
        }
    }

    /**
     * A dynamic proxy answers only getItemId and getMenuInfo and returns null for every other
     * method; boxing id as Object keeps the conditional's type Object, and the proxy unboxes it
     * for the int getItemId declares.
     */
    private static MenuItem contextItem(int id, Object menuInfo) {
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? (Object) id
                        : "getMenuInfo".equals(method.getName()) ? menuInfo : null);
    }
}
