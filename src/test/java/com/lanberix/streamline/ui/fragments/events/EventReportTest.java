/*
 * Covers sending an event report end to end and one direct check of Template's describer. The
 * end-to-end test logs in through a RecordingFront, checks the technician is on shift, delivers a
 * location fix at the event's site as a broadcast, opens the event from the agenda, ticks the
 * mandatory checklist row and sends; it then inspects the reports/create body the front recorded.
 * The helper clickable is also imported by FieldWorkTest.
 */
package com.lanberix.streamline.ui.fragments.events;

import static com.lanberix.streamline.ui.fragments.SchedulerFragmentTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.provider.ModeProviderImpl;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexCheck;
import com.lanberix.streamline.net.RecordingFront;
import com.lanberix.streamline.receiver.LocationUpdatesBroadcastReceiver;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.EventFragment;
import com.lanberix.streamline.ui.fragments.SchedulerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/**
 * An event tapped in the scheduler opens its checklist (compilations/sync, templates/show); the
 * technician, on shift since login and standing at the event's site, ticks the mandatory item and
 * sends the report (reports/create); the app goes back to the scheduler with the event sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EventReportTest {

    /**
     * Runs after each test, pass or fail, so the application is stopped before another test logs
     * in.
     */
    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void checklistFilledAndReportSent() throws Exception {
        // Logging in at the front's address routes the app's requests through it, so lastSent can
        // return the report body.
        try (LocalServer server = new LocalServer(); RecordingFront front = new RecordingFront(server)) {
            AppDriver app = AppDriver.loginAt(front.host(), front.port(), "tech", "tech-pass");
            // Login puts the technician on shift (shift {status: true}); the switch is not touched.
            assertTrue(DependencyInjector.getInstance(ModeProviderImpl.class).isOnShift());
            // The fix is delivered before the event is opened, so it is in place by the time the
            // report is sent.
            standAt(app, 51.5007, -0.1246); // site S-001

            View agenda = app.content().requireView().findViewById(R.id.agendaView);
            app.waitFor("the seeded event in the agenda", () -> findText(agenda, "S-001 - Main office") != null);
            // The agenda text itself may carry no click listener; clickable climbs to the nearest
            // ancestor that has one.
            clickable(findText(agenda, "S-001 - Main office")).performClick();
            // The checklist is a ListView placed into listViewContainer once loaded; the wait
            // needs it with two rows.
            app.waitFor("the event's checklist", () -> app.content() instanceof EventFragment && rows(app) != null
                    && rows(app).getAdapter() != null && rows(app).getAdapter().getCount() == 2);
            EventFragment screen = (EventFragment) app.content();
            // The fragment's private currentEvent is read by reflection so the test can poll that
            // same Event for completeness and, after sending, for its state.
            Event event = ReflectionHelpers.getField(screen, "currentEvent");
            ListView rows = rows(app);
            app.waitFor("the mandatory item's row on the screen", () -> findText(rows, "Door locked") != null);
            View doorLocked = findText(rows, "Door locked");
            // findText can return a view nested inside the row; climbing until the parent is the
            // list yields the whole row, whose R.id.row view takes the tap.
            while (doorLocked.getParent() != rows) {
                doorLocked = (View) doorLocked.getParent();
            }
            doorLocked.findViewById(R.id.row).performClick();
            // Ticking goes through the fragment, so completion is polled on the event's describer
            // rather than read from the view.
            app.waitFor("the mandatory item ticked", () -> event.getDescriber().isComplete());

            screen.onMenuItemSelected(new RoboMenuItem(R.id.menu_events_item_send));
            app.waitFor("back to the scheduler", () -> app.content() instanceof SchedulerFragment);
            app.waitForToast(app.main.getString(R.string.event_report_created_message));
            // The state is read on the Event obtained before sending, so this shows the send
            // updated that object.
            assertEquals(Event.State.REPORT_SENT, event.getState());

            JsonObject report = front.lastSent("reports/create");
            assertEquals(1, report.get("event_id").getAsInt());
            assertEquals(1, report.getAsJsonObject("compilation").get("id").getAsInt());
            // The flag is OR-ed over every data entry, so the item with id "1" and value true may
            // sit anywhere in the array.
            boolean ticked = false;
            for (JsonElement d : report.getAsJsonArray("data")) {
                ticked |= "1".equals(d.getAsJsonObject().get("id").getAsString()) && d.getAsJsonObject().get("v").getAsBoolean();
            }
            assertTrue("the ticked item is in the report: " + report, ticked);
            // At the site (within the server's "radius" setting) the report needs no off-location reason.
            assertFalse("sent from the site: " + report, report.has("wrong_location"));
        }
    }

    /** A checklist's counts follow the content set into its template after they were first read. */
    @Test
    public void checklistCountsFollowNewContent() {
        // Starts from one FlexCheck; after setContent the describer is asked again and must count
        // the two new checks, so one built from the first content must not be reused.
        Template checklist = new Template("t", "h", Collections.<FlexBase>singletonList(new FlexCheck()));
        assertEquals(1, Template.getDescriber(checklist).allCount());
        checklist.setContent(Arrays.<FlexBase>asList(new FlexCheck(), new FlexCheck()));
        assertEquals(2, Template.getDescriber(checklist).allCount());
    }

    /** The device's location, delivered as the fused location provider delivers its updates (a broadcast). */
    static void standAt(AppDriver app, double lat, double lon) throws InterruptedException {
        // Provider fused, 5 metres of accuracy and the current time make a recent, precise fix.
        Location here = new Location("fused");
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The broadcast is limited to the app's own package and carries a LocationResult under the
        // extra key the Play services location library uses for results.
        app.main.sendBroadcast(new Intent(LocationUpdatesBroadcastReceiver.ACTION).setPackage(app.main.getPackageName())
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(here))));
        // Idling runs the receiver on the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null until the fragment has a view and the container holds a child; that first child
     * is cast to ListView, so it must be the checklist.
     */
    private static ListView rows(AppDriver app) {
        View container = app.content().getView() == null ? null : app.content().requireView().findViewById(R.id.listViewContainer);
        return container instanceof FrameLayout && ((FrameLayout) container).getChildCount() > 0
                ? (ListView) ((FrameLayout) container).getChildAt(0) : null;
    }

    /**
     * Climbs from v through its parents to the nearest view with a click listener, returning v
     * itself when it has one and null when v is null.
     */
    static View clickable(View v) {
        while (v != null && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }
}
