/*
 * Drives the mapper's inspections calendar against a LocalServer seeded from a temporary copy of
 * stubs/server/data.json in which inspection 8101 gets a chosen start and end. seedWithInspection
 * writes that record's start_date and end_date values, and seedWithInspectionAt fixes them to
 * 13:00 and 14:30 on a given day. inspectionsOn opens the calendar and polls its view model for
 * the month's events. Any edit to a seed must be written to the file before the LocalServer that
 * reads it is created.
 */
package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanberix.streamline.co.ui.uscheduler.USchedulerEventItem;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.fragments.calendar.CalendarFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The inspections model (81) on engine 2, as the mapper sees it: its calendar view (819) opens
 * CalendarFragment, which syncs the month's records (custom_instances/views/uscheduler) and shows
 * them on their days from the appearance's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomObjectEngine2CalendarTest {

    /**
     * Runs after every test, failed ones included, so no login or running application carries into
     * the next test.
     */
    @After
    public void tearDown() {
        AppDriver.logoutAndStop();
    }

    @Test
    public void calendarShowsAnInspectionOnItsDay() throws Exception {
        // The inspection is planned three days from now, 13:00-14:30.
        Calendar day = Calendar.getInstance();
        // Only the date moves here; the time of day stays the current one until
        // seedWithInspectionAt sets 13:00 on a clone, so day itself keeps its time.
        day.add(Calendar.DAY_OF_YEAR, 3);
        try (LocalServer server = new LocalServer(seedWithInspectionAt(day))) {
            List<USchedulerEventItem> events = inspectionsOn(server, day);
            assertEquals(1, events.size());
            assertEquals("Valve survey", events.get(0).getTitle());
            assertEquals(day.get(Calendar.DAY_OF_YEAR), events.get(0).getStartTime().get(Calendar.DAY_OF_YEAR));
            assertEquals(13, events.get(0).getStartTime().get(Calendar.HOUR_OF_DAY));
        }
    }

    /** An inspection whose end is not after its start lasts the appearance's duration, 45 minutes here. */
    @Test
    public void inspectionWithoutAnEndLastsTheAppearancesDuration() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, 3);
        start.set(Calendar.HOUR_OF_DAY, 13);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        // Passing start as both bounds gives an inspection whose end equals its start, the case in
        // which the appearance's duration applies.
        String seed = seedWithInspection(start, start);
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8)).getAsJsonObject();
        // Sets duration on the first data entry of model 81's first appearance in co_resources,
        // then overwrites the same temporary file, so the server below loads the edited seed.
        data.getAsJsonObject("co_resources").getAsJsonObject("81").getAsJsonArray("appearances").get(0).getAsJsonObject()
                .getAsJsonObject("script_result").getAsJsonArray("data").get(0).getAsJsonObject().addProperty("duration", 45);
        Files.write(Paths.get(seed), data.toString().getBytes(StandardCharsets.UTF_8));
        try (LocalServer server = new LocalServer(seed)) {
            USchedulerEventItem inspection = inspectionsOn(server, start).get(0);
            // 45 minutes is 45 × 60,000 = 2,700,000 ms between the event's start and end.
            assertEquals(45L * 60_000, inspection.getEnd().getTime() - inspection.getStart().getTime());
        }
    }

    /** Opens the mapper's inspections calendar and waits for the events of the day's month. */
    private static List<USchedulerEventItem> inspectionsOn(LocalServer server, Calendar day) throws InterruptedException {
        AppDriver app = CustomObjectScreensTest.openCOMainMenu(server, "mapper", "mapper-pass");
        CustomObjectActionsTest.openGrid(app, 81, "Inspections");
        CustomObjectActionsTest.switchView(app, 819);
        app.waitFor("the inspections calendar", () -> app.content() instanceof CalendarFragment && app.content().getView() != null);

        CalendarFragment calendar = (CalendarFragment) app.content();
        List<USchedulerEventItem> events = new ArrayList<>();
        app.waitFor("the inspection as an event", () -> {
            // The week view asks for the month's events once it has moved to its first day.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            // The list is cleared before each refill so that a repeated check does not keep events
            // from an earlier call.
            events.clear();
            // Calendar.MONTH is zero-based and is passed as it stands, so a day in March asks for
            // month 2.
            events.addAll(calendar.getViewModel().onMonthChange(day.get(Calendar.YEAR), day.get(Calendar.MONTH)));
            return !events.isEmpty();
        });
        return events;
    }

    /** A copy of the seed whose inspection 8101 runs 13:00-14:30 on the given day. */
    private static String seedWithInspectionAt(Calendar day) throws Exception {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 13);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        // end is cloned after start's time is set, so adding 90 minutes gives 14:30 on the same
        // day.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, 90);
        return seedWithInspection(start, end);
    }

    /** A copy of the seed whose inspection 8101 runs from start to end. */
    static String seedWithInspection(Calendar start, Calendar end) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The pattern carries the zone offset and the formatter works in UTC, so 13:00 local on a
        // UTC+2 machine is written as 11:00:00 +0000, the same instant.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject inspection = null;
        // With several records of id 8101 the last one is kept; if there are none, inspection
        // stays null and the loop below throws NullPointerException.
        for (JsonElement r : data.getAsJsonArray("custom_instances")) {
            if (r.getAsJsonObject().get("id").getAsInt() == 8101) {
                inspection = r.getAsJsonObject();
            }
        }
        for (JsonElement v : inspection.getAsJsonArray("dynamic")) {
            String alias = v.getAsJsonObject().get("alias").getAsString();
            if (alias.equals("start_date")) {
                v.getAsJsonObject().addProperty("value", utc.format(start.getTime()));
            } else if (alias.equals("end_date")) {
                v.getAsJsonObject().addProperty("value", utc.format(end.getTime()));
            }
        }
        // Each call writes a new temporary file that the JVM deletes on exit, so the checked-in
        // seed is never altered.
        File copy = File.createTempFile("co-engine2-calendar", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return copy.getPath();
    }
}
