/*
 * Robolectric tests of the scheduler that opens after login as tech. The first test checks that
 * today's seeded event reaches the agenda, the event provider and the stored compilation. The
 * second steps to the next day and checks that the agenda no longer shows that event. The third
 * checks that the agenda's scroll position survives a redraw. findText, which the other screen
 * tests import, finds a TextView by exact text with a depth-first search.
 */
package com.lanberix.streamline.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The scheduler, the first screen after login, syncs today's events from the server
 * (EventProviderImpl.syncSchedulerFrom: events, activities, compilations/sync, events/custom)
 * and draws them in its agenda.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SchedulerFragmentTest {

    @After
    public void stopApplication() {
        // Logs out and stops the app after each test.
        AppDriver.logoutAndStop();
    }

    @Test
    public void todaysEventsAreListedFromTheServer() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            // Login leaves the scheduler as the content screen.
            assertTrue(app.content() instanceof SchedulerFragment);
            SchedulerFragment screen = (SchedulerFragment) app.content();

            // data.json plans event 1 for tech today at site S-001, activity "Routine check".
            app.waitFor("the seeded event in the agenda", () -> findText(screen.agendaView, "S-001 - Main office") != null);
            // The activity is drawn alongside the site in the agenda.
            assertNotNull("the activity under the site", findText(screen.agendaView, "Routine check"));

            List<Event> today = DependencyInjector.getInstance(EventProviderImpl.class).getEventsToday();
            // Exactly one event today, the seeded event with ID 1.
            assertEquals(1, today.size());
            assertEquals(1, today.get(0).getID());
            assertNotNull("the event's compilation is stored for offline use",
                    DependencyInjector.getInstance(com.lanberix.streamline.core.controller.provider.CompilationProviderImpl.class)
                            .getCompilationById(1));
        }
    }

    @Test
    public void nextDayWithoutEventsNoLongerShowsTodaysEvents() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            SchedulerFragment screen = (SchedulerFragment) app.content();
            app.waitFor("the seeded event in the agenda", () -> findText(screen.agendaView, "S-001 - Main office") != null);

            // data.json plans nothing for tomorrow; the day's sync finds nothing either.
            screen.ivNextDay.performClick();
            // The day's sync finds no events and reports it in a toast.
            app.waitForToast("No events for day");
            // The agenda is cleared rather than left showing the previous day's event.
            assertNull("today's event shown under tomorrow", findText(screen.agendaView, "S-001 - Main office"));
        }
    }

    @Test
    public void agendaKeepsTheUsersScrollWhenRedrawn() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            SchedulerFragment screen = (SchedulerFragment) app.content();
            ScrollView hours = screen.agendaView.findViewById(R.id.scrollView);
            // Waits until the scroll view has a height and no layout is pending, so scroll offsets
            // are real.
            app.waitFor("the agenda laid out", () -> hours.getHeight() > 0 && !screen.agendaView.isLayoutRequested());

            // The user scrolls on to the afternoon; a redraw (as after a sync) must leave the agenda there.
            hours.scrollTo(0, hours.getScrollY() + 600);
            // scrollTo clamps to the content, so the position is read back; if only 400 px of
            // content remain below, scrolled is the old offset plus 400, not plus 600.
            int scrolled = hours.getScrollY();
            // Redraws the agenda as a finished sync would.
            screen.notifyDataSetChanged();
            // Waits for the relayout that the redraw requests before comparing.
            app.waitFor("the redrawn agenda laid out", () -> !screen.agendaView.isLayoutRequested());
            assertEquals(scrolled, hours.getScrollY());
        }
    }

    /** The TextView under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        // contentEquals compares the whole text, so "S-001" does not match a view showing "S-001 -
        // Main office".
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // Searches depth-first, taking children in index order and returning the first match.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when neither this view nor any of its descendants shows the text.
        return null;
    }
}
