package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.calendar.CalendarFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;

/**
 * The inspections calendar (model 81, view 819) with an inspection that spans three months.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectCalendarLongEventTest {

    @After
    public void tearDown() {
        AppDriver.logoutAndStop();
    }

    @Test
    public void calendarShowsAnInspectionInAMonthBetweenItsStartAndEnd() throws Exception {
        // The inspection runs from the 10th of last month to the 10th of next month.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -1);
        start.set(Calendar.DAY_OF_MONTH, 10);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 2);
        Calendar now = Calendar.getInstance();
        try (LocalServer server = new LocalServer(CustomObjectEngine2CalendarTest.seedWithInspection(start, end))) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server, "mapper", "mapper-pass");
            CalendarFragment calendar = openInspectionsCalendar(app);
            // Last month's sync brings the inspection in; this month is then served from what was loaded.
            app.waitFor("the inspection in last month", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
                return !calendar.getViewModel().onMonthChange(start.get(Calendar.YEAR), start.get(Calendar.MONTH)).isEmpty();
            });
            assertEquals(1, calendar.getViewModel().onMonthChange(now.get(Calendar.YEAR), now.get(Calendar.MONTH)).size());
        }
    }

    /** Opened on this month, the calendar shows an inspection from two months ago to two months ahead. */
    @Test
    public void calendarShowsAnInspectionThatSpansTheWholeMonth() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -2);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 2);
        Calendar now = Calendar.getInstance();
        try (LocalServer server = new LocalServer(CustomObjectEngine2CalendarTest.seedWithInspection(start, end))) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server, "mapper", "mapper-pass");
            CalendarFragment calendar = openInspectionsCalendar(app);
            // Neither its start nor its end falls in this month.
            app.waitFor("the inspection in this month", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
                return !calendar.getViewModel().onMonthChange(now.get(Calendar.YEAR), now.get(Calendar.MONTH)).isEmpty();
            });
        }
    }

    /** Opens the Inspections grid of model 81 and switches it to its calendar view. */
    private static CalendarFragment openInspectionsCalendar(AppDriver app) throws Exception {
        CustomObjectActionsTest.openGrid(app, 81, "Inspections");
        CustomObjectActionsTest.switchView(app, 819);
        app.waitFor("the inspections calendar", () -> app.content() instanceof CalendarFragment && app.content().getView() != null);
        return (CalendarFragment) app.content();
    }
}
