/*
 * Exercises screens around the scheduler against LocalServer, each test logging in as the
 * technician through AppDriver. Besides driving the UI, tests call the server directly with a
 * separate session from session(): to set up history before the app logs in, and to check
 * afterwards what the server holds. Screen state is read through small helpers: bucketSize gives
 * -1 until a BucketFragment with an adapter is shown, has asks the app's EventProviderImpl whether
 * an event id is still known, and openEventInfo long-presses the event at S-001 to reach its
 * details.
 */
package com.lanberix.streamline.ui.fragments.events;

import static com.lanberix.streamline.ui.fragments.SchedulerFragmentTest.findText;
import static com.lanberix.streamline.ui.fragments.events.EventReportTest.clickable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.BucketFragment;
import com.lanberix.streamline.ui.fragments.EventInfoFragment;
import com.lanberix.streamline.ui.fragments.OldReportDetailsFragment;
import com.lanberix.streamline.ui.fragments.OldReportsFragment;
import com.lanberix.streamline.ui.fragments.SchedulerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.NoSuchElementException;

/**
 * Field work around the scheduler: the bucket of unassigned events (filtered by site, one taken
 * with "do it now"), an event's details screen with its removal for a reason, and the old reports
 * of an event's site and activity with one report's details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FieldWorkTest {

    /**
     * Runs after each test, pass or fail, stopping the application before the next login.
     */
    @After
    public void stopApplication() {
        com.lanberix.streamline.StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void bucketFilteredBySiteAndAnEventAssignedToMe() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            ((SchedulerFragment) app.content()).onMenuItemSelected(new RoboMenuItem(R.id.menu_scheduler_bucket));
            // bucketSize gives -1 until the list is ready, so waiting for exactly 2 also waits for
            // loading.
            app.waitFor("the bucket with its two events", () -> bucketSize(app) == 2);

            BucketFragment bucket = (BucketFragment) app.content();
            bucket.onMenuItemSelected(new RoboMenuItem(R.id.menu_bucket_filter_site));
            app.pickSuggestion("bucket filter site", "S-002", "S-002 (North depot)");
            // S-002 gives no events and S-001 gives both, which shows the list follows the chosen
            // site.
            app.waitFor("no bucket events at S-002", () -> bucketSize(app) == 0);
            bucket.onMenuItemSelected(new RoboMenuItem(R.id.menu_bucket_filter_site));
            app.pickSuggestion("bucket filter site", "S-001", "S-001 (Main office)");
            app.waitFor("the bucket events at S-001", () -> bucketSize(app) == 2);

            ListView list = app.content().requireView().findViewById(R.id.listView);
            // The event is read from the adapter before the tap so its id can be checked once it
            // has left the bucket.
            Event taken = (Event) list.getAdapter().getItem(1);
            list.setSelection(1);
            app.waitFor("the second bucket row on the screen", () -> list.getFirstVisiblePosition() <= 1 && list.getLastVisiblePosition() >= 1);
            // setSelection scrolls row 1 into view, and getChildAt indexes only visible children,
            // hence subtracting the first visible position.
            list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, 1);
            DialogFragment doItNow = app.dialog("DoItNowDialog");
            doItNow.requireView().findViewById(R.id.buttonPositive).performClick();

            // has polls the app's own event store, so the wait ends once the taken event is among
            // the technician's events.
            app.waitFor("the scheduler with the taken event", () -> app.content() instanceof SchedulerFragment && has(taken.getID()));
            String session = session(server);
            // The bucket is fetched as the server now holds it; no entry may carry the taken
            // event's id.
            for (JsonElement e : server.call(session, "events/bucket", "{}").getAsJsonArray()) {
                assertFalse("taken out of the bucket", e.getAsJsonObject().get("id").getAsInt() == taken.getID());
            }
        }
    }

    @Test
    public void eventDetailsOpenAndTheEventIsRemovedWithAReason() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            openEventInfo(app);
            View screen = app.content().requireView();
            assertEquals("S-001 - Main office", ((TextView) screen.findViewById(R.id.site)).getText().toString());
            assertEquals("Routine check", ((TextView) screen.findViewById(R.id.subTitle)).getText().toString());
            // Only non-empty is checked for the due date, so the test does not depend on the day
            // it runs.
            assertFalse(((TextView) screen.findViewById(R.id.dueDate)).getText().toString().isEmpty());

            screen.findViewById(R.id.remove).performClick();
            DialogFragment reason = app.dialog("enter_reason");
            AppDriver.find(reason.requireDialog().getWindow().getDecorView(), EditText.class).setText("Site closed for roadworks");
            reason.requireDialog().findViewById(R.id.buttonPositive).performClick();

            // Id 1 is the event opened by openEventInfo; the wait ends once the app no longer
            // knows it.
            app.waitFor("back to the scheduler without the event", () -> app.content() instanceof SchedulerFragment && !has(1));
            // events/show still returns the removed event, and its drop_reason must be the text
            // typed in the dialog.
            JsonObject removed = server.call(session(server), "events/show", "{\"id\":1}").getAsJsonObject();
            assertEquals("Site closed for roadworks", removed.get("drop_reason").getAsString());
        }
    }

    @Test
    public void aStartDateConfirmedOnTheDetailsKeepsTheStartTime() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            openEventInfo(app);
            View screen = app.content().requireView();
            // The start time text is kept before the date dialog is confirmed as shown; after Done
            // and reopening, it must read the same.
            String startTime = ((TextView) screen.findViewById(R.id.timeStart)).getText().toString();
            screen.findViewById(R.id.startTime).performClick();
            app.dialog("select date").requireDialog().findViewById(R.id.buttonPositive).performClick();
            ((EventInfoFragment) app.content()).onMenuItemSelected(new RoboMenuItem(R.id.menu_item_done));
            app.waitFor("back to the scheduler", () -> app.content() instanceof SchedulerFragment && app.content().getView() != null);

            openEventInfo(app);
            assertEquals(startTime, ((TextView) app.content().requireView().findViewById(R.id.timeStart)).getText().toString());
        }
    }

    @Test
    public void oldReportsOfTheEventAreListedAndOneIsShown() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Earlier, from another device, the technician took bucket event 3 at the same site and
            // activity as their event 1, and sent its report.
            String session = session(server);
            server.call(session, "events/assign_to_me", "{\"id\":3}");
            server.call(session, "reports/create",
                    "{\"event_id\":3,\"site_id\":1,\"activity_id\":1,\"compilation\":{\"id\":1},\"data\":[{\"id\":\"1\",\"v\":true}]}");
            // The app logs in only after this setup, so the report made above is on the server
            // when old reports are fetched.
            AppDriver app = AppDriver.loginAs(server, "tech", "tech-pass");
            openEventInfo(app);

            app.content().requireView().findViewById(R.id.oldReport).performClick();
            // reports is called only after getView is known non-null in the same condition, since
            // it relies on requireView.
            app.waitFor("the old reports", () -> app.content() instanceof OldReportsFragment && app.content().getView() != null
                    && reports(app).getAdapter() != null && reports(app).getAdapter().getCount() == 1);
            ListView list = reports(app);
            // Waiting until position 0 is the first visible child makes getChildAt(0) the report's
            // row.
            app.waitFor("the report's row on the screen", () -> list.getChildCount() > 0 && list.getFirstVisiblePosition() == 0);
            View row = list.getChildAt(0);
            assertEquals("Routine check", ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals("Tom Field", ((TextView) row.findViewById(R.id.subTitle)).getText().toString());

            // The row's position 0 is passed as both position and id of the click.
            list.performItemClick(row, 0, 0);
            app.waitFor("the report's details", () -> app.content() instanceof OldReportDetailsFragment && app.content().getView() != null
                    && findText(app.content().requireView(), "Tom Field") != null);
        }
    }

    /** Long-presses the technician's event at S-001 in the scheduler's agenda, as a user opens its details. */
    private static void openEventInfo(AppDriver app) throws InterruptedException {
        // A long press opens the details screen, whereas EventReportTest's plain tap opens the
        // checklist.
        View agenda = app.content().requireView().findViewById(R.id.agendaView);
        app.waitFor("the seeded event in the agenda", () -> findText(agenda, "S-001 - Main office") != null);
        clickable(findText(agenda, "S-001 - Main office")).performLongClick();
        app.waitFor("the event's details", () -> app.content() instanceof EventInfoFragment && app.content().getView() != null);
    }

    /**
     * getEventBy signals an unknown id with NoSuchElementException, turned here into false; any
     * other exception propagates to the test.
     */
    private static boolean has(int eventId) {
        try {
            DependencyInjector.getInstance(EventProviderImpl.class).getEventBy(eventId);
            return true;
        } catch (NoSuchElementException e) {
            return false;
        }
    }

    /**
     * -1 means not ready: another fragment shown, no view yet, or no adapter; 0 is a real empty
     * bucket.
     */
    private static int bucketSize(AppDriver app) {
        Fragment f = app.content();
        if (!(f instanceof BucketFragment) || f.getView() == null) {
            return -1;
        }
        ListView list = f.requireView().findViewById(R.id.listView);
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /**
     * Relies on requireView, so callers check that the fragment has a view first.
     */
    private static ListView reports(AppDriver app) {
        return app.content().requireView().findViewById(R.id.listView);
    }

    /** A session of the technician, as another of their clients logs in. */
    private static String session(LocalServer server) throws Exception {
        // Logs in with no session and returns the session string from the response, for direct
        // calls that bypass the app.
        return server.call(null, "users/login", "{\"login\":\"tech\",\"passwd\":\"tech-pass\"}").getAsJsonObject().get("session").getAsString();
    }
}
