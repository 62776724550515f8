/*
 * Exercises the tickets list through a RecordingFront placed before the LocalServer, so each test
 * can read the JSON requests the app sent and the replies it got, per endpoint. openTickets logs
 * tech in through the front and waits until the synced list shows its one ticket. The accept and
 * decline tests tap that ticket and answer its acknowledge dialog, and the raise test goes through
 * the raise dialog. Each test then checks the recorded request and the TicketProvider's local
 * copy. The accept test also asks the server again through the provider's background sync, run off
 * the main thread by synced.
 */
package com.lanberix.streamline.ui.fragments.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.net.RecordingFront;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.TicketFragment;
import com.lanberix.streamline.ui.fragments.TicketsListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The tickets list: a ticket that asks for acceptance (data.json ticket 1, ask_for_accept) is
 * accepted or declined with a reason from the dialog its row opens (tickets/accept,
 * tickets/decline), and the Raise item of the screen's menu raises a new ticket (tickets/new).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TicketAcknowledgeTest {

    @After
    public void stopApplication() {
        // Stops the application after each test; every test logs in again on its own server and
        // front.
        com.lanberix.streamline.StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void acceptingTheTicketOpensItAndTellsTheServer() throws Exception {
        // Try-with-resources closes the two in reverse order, the front before the server it sits
        // in front of.
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            AppDriver app = openTickets(front);
            tapTicket(app, 0);
            // The positive button accepts. The test then waits for both the ticket screen and the
            // recorded request, since either may come first.
            app.dialog("tickets_acknowledge_click").requireDialog().findViewById(R.id.buttonPositive).performClick();

            app.waitFor("the ticket's screen", () -> app.content() instanceof TicketFragment);
            app.waitFor("the accept sent", () -> front.sent("tickets/accept").size() == 1);
            assertEquals(1, front.sent("tickets/accept").get(0).get("id").getAsInt());
            // After acceptance the local ticket no longer carries the acknowledge flag.
            assertFalse(DependencyInjector.getInstance(TicketProvider.class).getTicket(1).aknowledge);
            // The server no longer asks for it: the acknowledge list is empty.
            assertEquals(0, synced(app, () -> serverAsksFor(front)).intValue());
        }
    }

    @Test
    public void decliningTheTicketWithAReasonDropsItFromTheList() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            AppDriver app = openTickets(front);
            tapTicket(app, 0);
            // The negative button declines, which opens a second dialog for the reason instead of
            // sending at once.
            app.dialog("tickets_acknowledge_click").requireDialog().findViewById(R.id.buttonNegative).performClick();
            DialogFragment reason = app.dialog("ticket decline reason dialog");
            // The reason field is found by its type within the dialog window's views.
            AppDriver.find(reason.requireDialog().getWindow().getDecorView(), EditText.class).setText("Not my area");
            reason.requireDialog().findViewById(R.id.buttonPositive).performClick();

            app.waitFor("the decline sent", () -> front.sent("tickets/decline").size() == 1);
            JsonObject declined = front.sent("tickets/decline").get(0);
            assertEquals(1, declined.get("id").getAsInt());
            assertEquals("Not my area", declined.get("reason").getAsString());
            ListView list = ((TicketsListFragment) app.content()).requireView().findViewById(R.id.listView);
            // isSynced is a static flag, so the wait also needs an adapter count of zero to tie it
            // to the list after the decline.
            app.waitFor("the list without the declined ticket", () -> TicketsListFragment.isSynced
                    && list.getAdapter() != null && list.getAdapter().getCount() == 0);
            // The declined ticket is also gone from the local provider, so the lookup of id 1
            // gives null.
            assertNull(DependencyInjector.getInstance(TicketProvider.class).getTicket(1));
        }
    }

    @Test
    public void raiseItemRaisesANewTicketAndOpensIt() throws Exception {
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            AppDriver app = openTickets(front);
            TicketsListFragment screen = (TicketsListFragment) app.content();
            // data.json: one ticket activity, "Fault report" on template 1, no site required.
            screen.onMenuItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_tickets_list_item_raise));
            DialogFragment pick = app.dialog("tickets_raise");
            ListView activities = pick.requireDialog().findViewById(R.id.listView);
            // The activities load asynchronously, and the wait expects exactly the one activity
            // the data holds.
            app.waitFor("the ticket activities", () -> activities.getAdapter() != null && activities.getAdapter().getCount() == 1);
            activities.performItemClick(AppDriver.row(activities, 0), 0, 0);
            // The positive button is pressed only if the dialog still shows and has one, so the
            // step works whether or not choosing an activity closes the dialog by itself.
            if (pick.getDialog() != null && pick.getDialog().isShowing() && pick.requireDialog().findViewById(R.id.buttonPositive) != null) {
                pick.requireDialog().findViewById(R.id.buttonPositive).performClick();
            }

            app.waitFor("the raised ticket's screen", () -> app.content() instanceof TicketFragment);
            assertEquals("1", front.sent("tickets/new").get(0).get("template_id").getAsString());
            TicketProvider tickets = DependencyInjector.getInstance(TicketProvider.class);
            Ticket raised = null;
            // The loop keeps the last ticket whose id is not 1; raised stays null if there is no
            // such ticket.
            for (Ticket t : tickets) {
                raised = t.id != 1 ? t : raised;
            }
            // A draft: the server gives it no id until the form sends it (tickets/create).
            assertTrue("the raised ticket is kept: " + tickets, raised != null && raised.id == -1);
            assertEquals("Fault report", raised.title);
        }
    }

    private static AppDriver openTickets(RecordingFront front) throws InterruptedException {
        // Logging in at the front's host and port rather than the server's routes every request
        // through the recorder.
        AppDriver app = AppDriver.loginAt(front.host(), front.port(), "tech", "tech-pass");
        app.openMenuItem(R.drawable.ic_sliding_tickets);
        app.waitFor("the synced tickets list", () -> app.content() instanceof TicketsListFragment && TicketsListFragment.isSynced
                && ((ListView) app.content().requireView().findViewById(R.id.listView)).getAdapter() != null
                && ((ListView) app.content().requireView().findViewById(R.id.listView)).getAdapter().getCount() == 1);
        return app;
    }

    private static void tapTicket(AppDriver app, int position) {
        ListView list = app.content().requireView().findViewById(R.id.listView);
        // The tap is meant to open the acknowledge dialog, so the row's ticket must still carry
        // the flag.
        assertTrue(((Ticket) list.getAdapter().getItem(position)).aknowledge);
        // AppDriver.row supplies the row view, and the position is passed again as the item id.
        list.performItemClick(AppDriver.row(list, position), position, position);
    }

    /** How many tickets the server's acknowledge list holds, asked the way the background job asks. */
    private static Integer serverAsksFor(RecordingFront front) {
        // Counting the replies before the call tells a new reply apart from those recorded by the
        // app's own earlier syncs.
        int before = front.replies("tickets/acknowledge_list").size();
        DependencyInjector.getInstance(TicketProvider.class).backgroundAcknowledgeSync();
        List<JsonObject> after = front.replies("tickets/acknowledge_list");
        // For example, with 2 replies recorded before and 3 after, the size of the last reply's
        // response array is returned. If no new reply came, -1 shows the sync never reached the
        // server.
        return after.size() > before ? after.get(after.size() - 1).getAsJsonArray("response").size() : -1;
    }

    /** Runs work off the main thread, as the app's jobs do, idling the main looper meanwhile. */
    private static <T> T synced(AppDriver app, java.util.function.Supplier<T> work) throws InterruptedException {
        java.util.concurrent.atomic.AtomicReference<T> out = new java.util.concurrent.atomic.AtomicReference<>();
        // The worker thread stores the result once work returns, while the calling thread stays
        // inside waitFor.
        new Thread(() -> out.set(work.get())).start();
        // A null result reads as not yet done, so work must return non-null. serverAsksFor does
        // this even without a reply, by returning -1.
        app.waitFor("the background call", () -> out.get() != null);
        return out.get();
    }
}
