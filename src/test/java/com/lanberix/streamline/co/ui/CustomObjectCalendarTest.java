package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co.ui.uscheduler.USchedulerEventItem;
import com.lanberix.streamline.co.ui.uscheduler.USchedulerFragment;
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewModel;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The grid of a model with a calendar view (model 60, "Visits"): choosing the calendar in the view
 * switcher opens the scheduler (engine 1.0), which syncs the month's records from the server
 * (custom_instances/views/uscheduler) and shows them as events from the appearance's start and end fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectCalendarTest {

    @After
    public void tearDown() {
        AppDriver.logoutAndStop();
    }

    @Test
    public void calendarViewShowsTodaysRecordsAsEvents() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            USchedulerViewModel calendar = openCalendar(app);
            Calendar today = Calendar.getInstance();
            Map<String, USchedulerEventItem> events = new TreeMap<>();
            app.waitFor("today's visits as events", () -> {
                // The week view moves to the day 100 ms after the period is set, then asks for its month.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
                events.clear();
                List<USchedulerEventItem> month = calendar.onMonthChange(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
                month.forEach(e -> events.put(e.getTitle(), e));
                return events.size() == 2;
            });
            assertEquals("[Boiler check, Meter reading]", events.keySet().toString());
            USchedulerEventItem boiler = events.get("Boiler check");
            assertEquals(today.get(Calendar.DAY_OF_YEAR), boiler.getStartTime().get(Calendar.DAY_OF_YEAR));
            // The seed's visit runs 10:00-11:30: the event spans the record's start and end fields.
            assertEquals(90L * 60_000, boiler.getEnd().getTime() - boiler.getStart().getTime());
        }
    }

    /** A title and a sync state shown one right after the other both reach the toolbar. */
    @Test
    public void toolbarKeepsATitleShownRightBeforeTheSyncState() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            USchedulerViewModel calendar = openCalendar(app);
            // The calendar has set itself up (title, actions, legend) once it takes taps.
            app.waitFor("the calendar set up", () -> calendar.getInteractionViewStateData().getValue().getInteractionEnabled());
            calendar.showTitle("Visits this week");
            calendar.showToolbarProgress(false, "Offline");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Visits this week", calendar.getToolbarsViewStateData().getValue().getTitle());
        }
    }

    /** Opens the visits' grid and picks its calendar in the view switcher, as a user does. */
    private static USchedulerViewModel openCalendar(AppDriver app) throws InterruptedException {
        CustomObjectActionsTest.modelRow(app, 60, "Visits", "the visits model with its calendar appearance",
                DependencyInjector.getInstance(CustomAppearancesProviderImpl.class)).performClick();
        app.waitFor("the grid of visits", () -> app.content() instanceof CustomInstancesFragment);
        CustomObjectActionsTest.switchView(app, 605);
        app.waitFor("the calendar", () -> app.content() instanceof USchedulerFragment);
        return (USchedulerViewModel) ((USchedulerFragment) app.content()).getViewModel();
    }
}
