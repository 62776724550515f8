/*
 * Checks under Robolectric, against a LocalServer seeded from data.json, that the Tickets menu
 * item lists the server's tickets. It also checks that a ticket created through TicketProvider
 * comes back after the next sync. A second test fills the provider with tickets of two days,
 * saves, and clears its in-memory set. It then looks up and saves one ticket, and checks the other
 * is still in the database. Each test logs out and stops the application afterwards.
 */
package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.TemplateProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.provider.TemplateProviderImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Tickets item of the side menu opens TicketsListFragment, which syncs the user's tickets from
 * the server (TicketProvider.sync) and lists them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TicketsListFragmentTest {

    @After
    public void stopApplication() {
        // Runs after every test, so the next one starts logged out.
        AppDriver.logoutAndStop();
    }

    @Test
    public void ticketsMenuItemListsTheServersTickets() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            app.openMenuItem(R.drawable.ic_sliding_tickets);
            app.waitFor("the tickets screen", () -> app.content() instanceof TicketsListFragment);

            TicketsListFragment screen = (TicketsListFragment) app.content();
            // Waits for the screen's static sync flag and a non-empty adapter, since the list
            // fills only after the sync.
            app.waitFor("the synced tickets list", () -> TicketsListFragment.isSynced
                    && screen.listView.getAdapter() != null && screen.listView.getAdapter().getCount() > 0);

            // data.json holds one ticket for tech: id 1, "Fault report" at site S-001.
            ListAdapter list = screen.listView.getAdapter();
            // Exactly one ticket: the seeded one.
            assertEquals(1, list.getCount());
            Ticket ticket = (Ticket) list.getItem(0);
            assertEquals(1, ticket.id);
            assertEquals("Fault report", ticket.title);
            assertEquals("S-001", ticket.siteId);
            TicketProvider provider = DependencyInjector.getInstance(TicketProvider.class);
            assertEquals(1, provider.size());
            // The provider returns an equal ticket by id 1.
            assertEquals(ticket, provider.getTicket(1));

            // A new ticket on the same template, sent through the provider, comes back in the next sync.
            TemplateProvider templates = DependencyInjector.getInstance(TemplateProviderImpl.class);
            // Carries the worker's outcome: the new id on success, a message if it is missing
            // after sync, or the thrown error.
            AtomicReference<Object> created = new AtomicReference<>();
            // Create and sync run on their own thread while the main thread polls with waitFor.
            Thread worker = new Thread(() -> {
                try {
                    // The type is set on the template base before the template is looked up from
                    // it.
                    ticket.templateBase.setType("tickets");
                    Ticket fresh = new Ticket();
                    fresh.template = templates.getTemplate(ticket.templateBase);
                    // createTicket with null as its second argument; the result's ticketId is the
                    // new ticket's id.
                    int id = provider.createTicket(fresh, null).ticketId;
                    provider.sync();
                    created.set(provider.getTicket(id) != null ? id : "not listed after sync: " + provider.size());
                } catch (Throwable e) {
                    created.set(e);
                }
            });
            worker.start();
            app.waitFor("the created ticket", () -> created.get() != null);
            // Any outcome other than an Integer fails with it in the message; the id must exceed
            // the seeded ticket's 1.
            assertTrue("created ticket: " + created.get(), created.get() instanceof Integer && (Integer) created.get() > 1);
            // After sync, the provider holds the seeded ticket plus the new one.
            assertEquals(2, provider.size());
        }
    }

    /** A ticket looked up while the set is empty (a new process), then saved, leaves the stored tickets of other days. */
    @Test
    public void savingALookedUpTicketKeepsTheOtherDaysTickets() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver.loginAs(server, "tech", "tech-pass");
            TicketProvider provider = DependencyInjector.getInstance(TicketProvider.class);
            Ticket today = new Ticket();
            // One ticket due now (id 10) and one due three days earlier (id 11).
            today.id = 10;
            today.dueDate = new Date();
            Ticket earlier = new Ticket();
            earlier.id = 11;
            earlier.dueDate = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
            provider.add(today);
            provider.add(earlier);
            // Persists both, then clear empties only the in-memory set, as a new process would
            // start.
            provider.saveState();
            provider.clear();

            // Looks the ticket up while the set is empty, edits it, and saves again.
            provider.getTicket(today).title = "Edited";
            provider.saveState();
            // Checks the database directly by id, so the in-memory set plays no part.
            assertTrue("the earlier ticket is still stored",
                    DependencyInjector.getInstance(DBManagerImpl.class).getDao(Ticket.class).idExists(11));
        }
    }
}
