/*
 * Runs ticket and inventory flows against a LocalServer. Some tests start the server from a data
 * file that withCommentsRow or withSavedTime writes by adding template rows to
 * stubs/server/data.json. After driving the UI, each test reads what the server now holds by
 * calling it directly with a separate session from session(), so the check does not rest on the
 * app's local copy. list, row, text and names read the current fragment's listView, and variant
 * picks a dialog entry by its leading text. The inventory tests open site S-001 through
 * InventoryTest, connect an object into Slot 1 and send the changes.
 */
package com.lanberix.streamline.ui.fragments.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.ui.fragments.InventoryTest;
import com.lanberix.streamline.ui.fragments.TicketCommentsFragment;
import com.lanberix.streamline.ui.fragments.TicketFragment;
import com.lanberix.streamline.ui.fragments.TicketsListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A ticket's comments (listed and one added), a new ticket raised and created from its form, and
 * an object of a site's inventory connected into an empty slot, which the server then keeps there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TicketsAndInventoryTest {

    @After
    public void stopApplication() {
        // Stops the application after each test; every test starts its own server and login.
        com.lanberix.streamline.StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void ticketCommentsAreListedAndOneIsAdded() throws Exception {
        // The server is started from the written file, so the ticket template has the comments row
        // tapped below.
        try (LocalServer server = new LocalServer(withCommentsRow())) {
            AppDriver app = openTickets(server);
            ListView tickets = list(app);
            tickets.performItemClick(AppDriver.row(tickets, 0), 0, 0);
            // Opening the listed ticket first shows the acknowledge dialog, and accepting it leads
            // on to the ticket's screen.
            app.dialog("tickets_acknowledge_click").requireDialog().findViewById(R.id.buttonPositive).performClick();
            // The view check matters because list(app) calls requireView, which throws before the
            // fragment has a view.
            app.waitFor("the ticket's screen", () -> app.content() instanceof TicketFragment && app.content().getView() != null);

            ListView form = list(app);
            // The comments row is found by its type, so other template rows placed before it do
            // not shift the position.
            int comments = row(form, FlexType.COMMENTS);
            form.performItemClick(AppDriver.row(form, comments), comments, comments);
            // A count of 1 is the comment already stored in the data, whose text is checked next.
            app.waitFor("the ticket's comments", () -> app.content() instanceof TicketCommentsFragment && app.content().getView() != null
                    && list(app).getAdapter().getCount() == 1);
            assertEquals("Please check the rectifier as well", text(app, 0, R.id.message));

            ((EditText) app.content().requireView().findViewById(R.id.newMessage)).setText("Rectifier replaced, alarms cleared");
            app.content().requireView().findViewById(R.id.buttonSend).performClick();
            // When the count reaches 2, the sent comment sits after the stored one, at row 1.
            app.waitFor("the new comment in the list", () -> list(app).getAdapter().getCount() == 2);
            assertEquals("Rectifier replaced, alarms cleared", text(app, 1, R.id.message));
            // The new comment shows the name of the logged-in technician.
            assertEquals("Tom Field", text(app, 1, R.id.user));

            // The server is asked for ticket 1's comments by resource id and type, so both the
            // stored comment and the sent one must be there.
            JsonArray stored = server.call(session(server), "comments/list", "{\"resource_id\":\"1\",\"resource_type\":\"Ticket\"}").getAsJsonArray();
            assertEquals(2, stored.size());
            assertEquals("Rectifier replaced, alarms cleared", stored.get(1).getAsJsonObject().get("text").getAsString());
        }
    }

    /** The ticket's time saved on the server, shown again when the user comes back from its comments. */
    @Test
    public void ticketKeepsItsSavedTimeBackFromItsComments() throws Exception {
        // withSavedTime builds on withCommentsRow, so ticket 1's form has both the comments row
        // and the time row.
        try (LocalServer server = new LocalServer(withSavedTime())) {
            AppDriver app = openTickets(server);
            ListView tickets = list(app);
            tickets.performItemClick(AppDriver.row(tickets, 0), 0, 0);
            app.dialog("tickets_acknowledge_click").requireDialog().findViewById(R.id.buttonPositive).performClick();
            app.waitFor("the ticket's screen", () -> app.content() instanceof TicketFragment && app.content().getView() != null);
            int comments = row(list(app), FlexType.COMMENTS);
            list(app).performItemClick(AppDriver.row(list(app), comments), comments, comments);
            app.waitFor("the ticket's comments", () -> app.content() instanceof TicketCommentsFragment && app.content().getView() != null);

            // Going back pops the comments screen, and the ticket form must show again with its
            // time row.
            app.main.onBackPressed();
            app.waitFor("the ticket's screen again", () -> app.content() instanceof TicketFragment && app.content().getView() != null);
            ListView form = list(app);
            // The values are compared as Date instants parsed from the string the server holds,
            // 14:30 at offset +0000, so the check does not depend on the default time zone.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).parse("2030-01-01 14:30:00 +0000"),
                    ((FlexValue) form.getAdapter().getItem(row(form, FlexType.TIME))).getValue());
        }
    }

    @Test
    public void raisedTicketIsCreatedFromItsForm() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = openTickets(server);
            ((TicketsListFragment) app.content()).onMenuItemSelected(new RoboMenuItem(R.id.menu_tickets_list_item_raise));
            // Fault report is the ticket activity in the data; variant waits for it in the raise
            // dialog and confirms the choice when needed.
            variant(app, "tickets_raise", "Fault report");
            app.waitFor("the raised ticket's form", () -> app.content() instanceof TicketFragment && app.content().getView() != null);
            // The fragment's private ticket field is read by reflection. An id of -1 shows the
            // ticket exists only on the device so far.
            Ticket raised = ReflectionHelpers.getField(app.content(), "ticket");
            assertEquals(-1, raised.id);

            ((TicketFragment) app.content()).onMenuItemSelected(new RoboMenuItem(R.id.menu_ticket_item_send));
            // The success toast shows that the create call went through before the server's list
            // is read.
            app.waitFor("the tickets list after the creation", () -> app.content() instanceof TicketsListFragment);
            app.waitForToast(app.main.getString(R.string.tickets_successfully_created));

            JsonArray listed = server.call(session(server), "tickets/list", "{}").getAsJsonArray();
            // The two listed tickets are ticket 1 from the data and the one just created.
            assertEquals("the created ticket is listed: " + listed, 2, listed.size());
        }
    }

    @Test
    public void objectOfTheSiteIsConnectedIntoAnEmptySlot() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = openSiteInventory(server);
            // The position comes from the row's name, so the order of the rows does not matter; a
            // null view is enough for the click here.
            list(app).performItemClick(null, names(app).indexOf("Cabinet 1"), 0);
            // Both the slot and the rectifier must be listed under the opened cabinet before the
            // slot is tapped.
            app.waitFor("the cabinet's slot and rectifier", () -> names(app).contains("Slot 1") && names(app).contains("Rectifier"));
            list(app).performItemClick(null, names(app).indexOf("Slot 1"), 0);
            // The empty slot offers a choice: the first dialog picks connecting from this site,
            // and the second picks the object.
            variant(app, "connect or add new object", "Connect from this site");
            // The offer shows the object's serial, not its part number (RM-2000).
            variant(app, "connect or add new object", "Rectifier\nSN :RM-77");
            // The rectifier drops out of the shown list once it is placed in the slot, before
            // anything is sent.
            app.waitFor("the rectifier moved into the slot", () -> !names(app).contains("Rectifier"));

            Toolbar toolbar = app.main.findViewById(R.id.toolbar);
            toolbar.getMenu().performIdentifierAction(R.id.menu_item_inventory_old_send, 0);
            app.waitForToast("All changes were successfully applied");

            // The site tree is read back from the server. node searches it at any depth for the
            // slot CAB-1-S1, and then inside that slot for RECT-7.
            JsonObject slot = node(server.call(session(server), "inventory/show/site", "{\"id\":1}").getAsJsonObject().getAsJsonArray("objects"), "CAB-1-S1");
            assertTrue("the rectifier is kept in the slot: " + slot, node(slot.getAsJsonArray("objects"), "RECT-7") != null);
        }
    }

    /** The battery pack, at the top of the list shown, was put in the cabinet by another client. */
    @Test
    public void objectAtTheTopOfTheShownInventoryIsConnectedIntoAnEmptySlot() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = openSiteInventory(server);
            // The move is made on the server with another session after openSiteInventory has
            // returned.
            server.call(session(server), "inventory/update/resource",
                    "{\"site_id\":1,\"changes\":[{\"type\":\"connect\",\"obj_id\":\"BAT-9\",\"place_id\":\"CAB-1\"}]}");
            list(app).performItemClick(null, names(app).indexOf("Cabinet 1"), 0);
            app.waitFor("the cabinet's slot", () -> names(app).contains("Slot 1"));
            list(app).performItemClick(null, names(app).indexOf("Slot 1"), 0);
            variant(app, "connect or add new object", "Connect from this site");
            // Matching by leading text lets the offer show more after the object's name.
            variant(app, "connect or add new object", "Battery pack");

            Toolbar toolbar = app.main.findViewById(R.id.toolbar);
            toolbar.getMenu().performIdentifierAction(R.id.menu_item_inventory_old_send, 0);
            app.waitForToast("All changes were successfully applied");
            JsonObject slot = node(server.call(session(server), "inventory/show/site", "{\"id\":1}").getAsJsonObject().getAsJsonArray("objects"), "CAB-1-S1");
            assertTrue("the battery pack is kept in the slot: " + slot, node(slot.getAsJsonArray("objects"), "BAT-9") != null);
        }
    }

    /**
     * The server's data with a comments row in the ticket template (t "comments"), the row of the
     * ticket's form that opens its comments; data.json's template has none.
     */
    private static String withCommentsRow() throws Exception {
        // The relative path resolves against the working directory, so the tests must run from the
        // module's root.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement t : data.getAsJsonArray("templates")) {
            JsonArray objects = t.getAsJsonObject().getAsJsonArray("objects");
            boolean has = false;
            for (JsonElement o : objects) {
                // has becomes true if any object of the template already has type comments.
                has |= "comments".equals(o.getAsJsonObject().get("t").getAsString());
            }
            // Only template 1 gets the row, and only when it has none, so running this twice does
            // not add a second row.
            if ("1".equals(t.getAsJsonObject().get("id").getAsString()) && !has) {
                JsonObject comments = new JsonObject();
                comments.addProperty("t", "comments");
                comments.addProperty("id", "1-comments");
                comments.addProperty("n", "Comments");
                objects.add(comments);
            }
        }
        // The file is written under target and its path is handed to LocalServer;
        // createDirectories makes target if it does not exist yet.
        Path file = Paths.get("target/tickets-comments-data.json");
        Files.createDirectories(file.getParent());
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    /** withCommentsRow's data with a time row in the ticket template, whose value ticket 1 holds. */
    private static String withSavedTime() throws Exception {
        // Starts from the file withCommentsRow writes and rereads it. The first template and the
        // first ticket are taken as the ones the test opens.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(withCommentsRow())), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject time = new JsonObject();
        time.addProperty("t", "time");
        time.addProperty("id", "1-time");
        time.addProperty("n", "Arrival");
        data.getAsJsonArray("templates").get(0).getAsJsonObject().getAsJsonArray("objects").add(time);
        JsonObject saved = new JsonObject();
        saved.addProperty("id", "1-time");
        saved.addProperty("v", "2030-01-01 14:30:00 +0000");
        // The saved value goes into the ticket's dinamic array under the template row's id,
        // 1-time, which pairs the value with that row.
        data.getAsJsonArray("tickets").get(0).getAsJsonObject().getAsJsonArray("dinamic").add(saved);
        Path file = Paths.get("target/tickets-time-data.json");
        // No createDirectories is needed, because withCommentsRow, called above, has already made
        // target.
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    /** The position of the form's row of this type. */
    private static int row(ListView form, FlexType type) {
        // Returns the first row of that type; if there is none, the AssertionError fails the test
        // and names the missing type.
        for (int i = 0; i < form.getAdapter().getCount(); i++) {
            if (((FlexBase) form.getAdapter().getItem(i)).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("the form has no " + type + " row");
    }

    /** InventoryTest's way into site S-001's inventory, down to its cabinet. */
    private static AppDriver openSiteInventory(LocalServer server) throws Exception {
        // InventoryTest's helper does the login and the navigation, and the wait then holds until
        // the cabinet row is listed.
        AppDriver app = InventoryTest.openSiteInventory(server);
        app.waitFor("the site's cabinet", () -> names(app).contains("Cabinet 1"));
        return app;
    }

    private static AppDriver openTickets(LocalServer server) throws InterruptedException {
        AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
        app.openMenuItem(R.drawable.ic_sliding_tickets);
        // isSynced is static, so the count check ties the wait to this list's single ticket.
        app.waitFor("the synced tickets list", () -> app.content() instanceof TicketsListFragment && TicketsListFragment.isSynced
                && list(app).getAdapter() != null && list(app).getAdapter().getCount() == 1);
        return app;
    }

    private static ListView list(AppDriver app) {
        // Reads whatever fragment is current, so callers must first wait until the intended screen
        // has a view.
        return app.content().requireView().findViewById(R.id.listView);
    }

    private static String text(AppDriver app, int row, int view) {
        ListView list = list(app);
        return ((TextView) AppDriver.row(list, row).findViewById(view)).getText().toString();
    }

    /** The names the inventory list's rows show. */
    private static List<String> names(AppDriver app) {
        List<String> out = new ArrayList<>();
        Fragment f = app.content();
        // While the screen is changing this returns an empty list instead of throwing, so waits
        // built on names keep polling.
        if (f == null || f.getView() == null || list(app).getAdapter() == null) {
            return out;
        }
        ListView list = list(app);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's item is a FlexBase, and its name is what the tests look up.
            out.add(((FlexBase) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    private static JsonObject node(JsonArray objects, String id) {
        // A missing objects array, as on a node without children, is treated as empty.
        for (JsonElement e : objects == null ? new JsonArray() : objects) {
            JsonObject o = e.getAsJsonObject();
            if (id.equals(o.get("id").getAsString())) {
                return o;
            }
            // The search is depth-first: a node's children are searched before its later siblings,
            // and the first match is returned.
            JsonObject inner = node(o.getAsJsonArray("objects"), id);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** A session of the technician, as another of their clients logs in. */
    private static String session(LocalServer server) throws Exception {
        // Logs in with no session, as a fresh client would; the reply carries the new session
        // string.
        return server.call(null, "users/login", "{\"login\":\"tech\",\"passwd\":\"tech-pass\"}").getAsJsonObject().get("session").getAsString();
    }

    /** Taps the variant whose text begins with this in the list dialog and confirms it. */
    private static void variant(AppDriver app, String tag, String text) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        // shown is cleared and refilled on every poll, so after the wait it holds the texts of the
        // poll that found the match.
        app.waitFor("the variant " + text + " in " + tag, () -> {
            Fragment d = app.main.getSupportFragmentManager().findFragmentByTag(tag);
            shown.clear();
            if (d instanceof DialogFragment && ((DialogFragment) d).getDialog() != null && ((DialogFragment) d).getDialog().isShowing()) {
                ListView items = ((DialogFragment) d).requireDialog().findViewById(R.id.listView);
                for (int i = 0; items != null && items.getAdapter() != null && i < items.getAdapter().getCount(); i++) {
                    Object item = items.getAdapter().getItem(i);
                    // Variant items contribute their string value, and any other item falls back
                    // to String.valueOf.
                    shown.add(item instanceof VariantDialogFragment.VariantGroup.VariantItem
                            ? ((VariantDialogFragment.VariantGroup.VariantItem) item).getValueFromString() : String.valueOf(item));
                }
            }
            return shown.stream().anyMatch(t -> t.startsWith(text));
        });
        // The dialog is looked up again by its tag once the wait has seen it showing.
        DialogFragment dialog = (DialogFragment) app.main.getSupportFragmentManager().findFragmentByTag(tag);
        ListView items = dialog.requireDialog().findViewById(R.id.listView);
        int at = 0;
        // Stops at the first text that starts with the wanted one; the wait guarantees there is
        // such an index. For example, shown ["Connect from this site", "Add new"] with text
        // "Connect" gives 0.
        while (!shown.get(at).startsWith(text)) {
            at++;
        }
        items.performItemClick(AppDriver.row(items, at), at, at);
        // Some dialogs close on the tap itself, so OK is pressed only if the dialog still shows
        // and has the button.
        View ok = dialog.getDialog() == null ? null : dialog.requireDialog().findViewById(R.id.buttonPositive);
        if (dialog.getDialog() != null && dialog.getDialog().isShowing() && ok != null) {
            ok.performClick();
        }
        // Idling the main looper runs the tasks the taps posted before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
