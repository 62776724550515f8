/*
 * Static helpers compare and combine dates through Calendar fields in the default time zone,
 * format dates for display, guess a date string's pattern from an ordered table of regular
 * expressions, and store the device-to-server clock difference in the config provider. Checks
 * across a range of days use startOfDay/endOfDay; the other checks compare YEAR and DAY_OF_YEAR,
 * or hour and minute. Each call builds its own Calendar instances, so no state is shared between
 * calls.
 */
package com.lanberix.streamline.utils;

import android.content.Context;
import android.os.SystemClock;

import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.receivers.TimeActionsReceiver;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calendar helpers on the default time zone, plus the server clock correction that
 * DeviceManager.getRealTime reads ("time_cheat") and TimeActionsReceiver keeps up to date.
 * Start and end of day are the ones of domain.util.DateUtils.
 */
public final class DateUtils {

    /** Regular expressions of the date strings scripts hand over, each with its pattern. */
    private static final Map<String, String> DATE_FORMAT_REGEXPS = new LinkedHashMap<>();

    static {
        // Order matters because determineDateFormat returns the first match, hence the
        // LinkedHashMap. Patterns are tested against lower-cased input, which is why they use 't',
        // 'z' and [a-z].
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}t\\d{1,2}:\\d{2}:\\d{2}\\.\\d{3}(z|[+-]\\d{4})$", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}t\\d{1,2}:\\d{2}:\\d{2}\\.\\d{3}[+-]\\d{2}:\\d{2}$", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}t\\d{1,2}:\\d{2}:\\d{2}\\.\\d{3}$", "yyyy-MM-dd'T'HH:mm:ss.SSS");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}t\\d{1,2}:\\d{2}:\\d{2}(z|[+-]\\d{4})$", "yyyy-MM-dd'T'HH:mm:ssZ");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}t\\d{1,2}:\\d{2}:\\d{2}[+-]\\d{2}:\\d{2}$", "yyyy-MM-dd'T'HH:mm:ssXXX");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}t\\d{1,2}:\\d{2}:\\d{2}$", "yyyy-MM-dd'T'HH:mm:ss");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}t\\d{1,2}:\\d{2}$", "yyyy-MM-dd'T'HH:mm");
        // Digit-only forms differ only in length: 8 digits is a date, 12 adds hours and minutes,
        // and 14 adds seconds.
        DATE_FORMAT_REGEXPS.put("^\\d{8}$", "yyyyMMdd");
        // Dashes and dots read the day first but slashes read the month first, so the separator
        // decides which number is the day.
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}-\\d{1,2}-\\d{4}$", "dd-MM-yyyy");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}$", "yyyy-MM-dd");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}/\\d{1,2}/\\d{4}$", "MM/dd/yyyy");
        DATE_FORMAT_REGEXPS.put("^\\d{4}/\\d{1,2}/\\d{1,2}$", "yyyy/MM/dd");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}\\.\\d{1,2}\\.\\d{4}$", "dd.MM.yyyy");
        // Three letters map to a short month name (MMM) and four or more to a full one (MMMM); the
        // regex does not check that the letters spell a real month.
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}\\s[a-z]{3}\\s\\d{4}$", "dd MMM yyyy");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}\\s[a-z]{4,}\\s\\d{4}$", "dd MMMM yyyy");
        DATE_FORMAT_REGEXPS.put("^\\d{12}$", "yyyyMMddHHmm");
        DATE_FORMAT_REGEXPS.put("^\\d{8}\\s\\d{4}$", "yyyyMMdd HHmm");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}-\\d{1,2}-\\d{4}\\s\\d{1,2}:\\d{2}$", "dd-MM-yyyy HH:mm");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{1,2}:\\d{2}$", "yyyy-MM-dd HH:mm");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}/\\d{1,2}/\\d{4}\\s\\d{1,2}:\\d{2}$", "MM/dd/yyyy HH:mm");
        DATE_FORMAT_REGEXPS.put("^\\d{4}/\\d{1,2}/\\d{1,2}\\s\\d{1,2}:\\d{2}$", "yyyy/MM/dd HH:mm");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}\\.\\d{1,2}\\.\\d{4}\\s\\d{1,2}:\\d{2}$", "dd.MM.yyyy HH:mm");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}\\s[a-z]{3}\\s\\d{4}\\s\\d{1,2}:\\d{2}$", "dd MMM yyyy HH:mm");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}\\s[a-z]{4,}\\s\\d{4}\\s\\d{1,2}:\\d{2}$", "dd MMMM yyyy HH:mm");
        DATE_FORMAT_REGEXPS.put("^\\d{14}$", "yyyyMMddHHmmss");
        DATE_FORMAT_REGEXPS.put("^\\d{8}\\s\\d{6}$", "yyyyMMdd HHmmss");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}-\\d{1,2}-\\d{4}\\s\\d{1,2}:\\d{2}:\\d{2}$", "dd-MM-yyyy HH:mm:ss");
        // This offset form needs a space before the sign, unlike the 'T' forms above, where z or
        // the offset follows the time directly.
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{1,2}:\\d{2}:\\d{2}\\s[+-]\\d{4}$", "yyyy-MM-dd HH:mm:ss Z");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{1,2}:\\d{2}:\\d{2}$", "yyyy-MM-dd HH:mm:ss");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}/\\d{1,2}/\\d{4}\\s\\d{1,2}:\\d{2}:\\d{2}$", "MM/dd/yyyy HH:mm:ss");
        DATE_FORMAT_REGEXPS.put("^\\d{4}/\\d{1,2}/\\d{1,2}\\s\\d{1,2}:\\d{2}:\\d{2}$", "yyyy/MM/dd HH:mm:ss");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}\\.\\d{1,2}\\.\\d{4}\\s\\d{1,2}:\\d{2}:\\d{2}$", "dd.MM.yyyy HH:mm:ss");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}\\s[a-z]{3}\\s\\d{4}\\s\\d{1,2}:\\d{2}:\\d{2}$", "dd MMM yyyy HH:mm:ss");
        DATE_FORMAT_REGEXPS.put("^\\d{1,2}\\s[a-z]{4,}\\s\\d{4}\\s\\d{1,2}:\\d{2}:\\d{2}$", "dd MMMM yyyy HH:mm:ss");
        // Matches the form Date.toString produces: day and month names, then a zone abbreviation
        // of three to five letters.
        DATE_FORMAT_REGEXPS.put("^[a-z]{3}\\s[a-z]{3}\\s\\d{1,2}\\s\\d{1,2}:\\d{2}:\\d{2}\\s[a-z]{3,5}\\s\\d{4}$", "EEE MMM dd HH:mm:ss z yyyy");
    }

    private DateUtils() {
    }

    public static Date startOfDay(Date date) {
        return com.lanberix.streamline.domain.util.DateUtils.INSTANCE.startOfDay(date);
    }

    public static Date endOfDay(Date date) {
        return com.lanberix.streamline.domain.util.DateUtils.INSTANCE.endOfDay(date);
    }

    /** Date part of {@code date} with the time of day of {@code time}. */
    public static Date merge(Date date, Date time) {
        // Hour, minute, second and millisecond come from time and the rest from date, so a date at
        // midnight and a time of 14:30:05.250 give that day at 14:30:05.250.
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, timeCalendar.get(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    /** Same day of the same year; false when either date is null. */
    public static boolean isDayAndYearSame(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        // Comparing YEAR and DAY_OF_YEAR counts two instants as the same day by the local
        // calendar, not by a 24-hour window.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(first);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(second);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDay(Date first, Date second) {
        return isDayAndYearSame(first, second);
    }

    /** Day of {@code date} lies within the days of {@code from} and {@code to}, both included. */
    public static boolean isDayBetween(Date date, Date from, Date to) {
        if (date == null || from == null || to == null) {
            return false;
        }
        // The date is cut to its day start and compared with the end of to's day, so any time on
        // the to day counts; a from later than to gives false.
        long day = startOfDay(date).getTime();
        return day >= startOfDay(from).getTime() && day <= endOfDay(to).getTime();
    }

    /**
     * Seconds and the calendar date are ignored here.
     */
    public static boolean isHoursAndMinutesSame(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(first);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(second);
        return c1.get(Calendar.HOUR_OF_DAY) == c2.get(Calendar.HOUR_OF_DAY)
                && c1.get(Calendar.MINUTE) == c2.get(Calendar.MINUTE);
    }

    /** {@code date} falls on the day of {@code now} or on the day before it. */
    public static boolean isTodayOrYesterday(Date date, Date now) {
        if (date == null || now == null) {
            return false;
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(now);
        // Calendar.add also crosses year ends, so on the first day of a year the last day of the
        // year before counts as yesterday.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isDayAndYearSame(date, now) || isDayAndYearSame(date, yesterday.getTime());
    }

    public static boolean isToday(long millis) {
        // Uses the device clock, not the server-corrected time.
        return isDayAndYearSame(new Date(millis), new Date());
    }

    public static boolean isYesterday(long millis) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isDayAndYearSame(new Date(millis), yesterday.getTime());
    }

    /** Wall-clock time of the last boot; it moves with the device clock when the user sets it. */
    public static long getBootTime() {
        // Current wall time minus time since boot: a clock at 1,000,000 ms with 400,000 ms since
        // boot gives 600,000.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Stores how far the device clock is ahead of the server: the delta, the boot time it is
     * measured from, and the offset DeviceManager subtracts (see TimeActionsReceiver).
     */
    public static void synchronizeTimeWithServer(ConfigProvider configProvider, Date serverTime) {
        // With no server time, the stored values stay as they were.
        if (serverTime == null) {
            return;
        }
        // Positive when the device clock is ahead: device 10,000 and server 7,000 give 3,000.
        long delta = System.currentTimeMillis() - serverTime.getTime();
        // The same delta goes under both the delta key and the cheat key, next to the boot time at
        // the moment of measuring.
        configProvider.putLong(TimeActionsReceiver.KEY_SERVER_TIME_DELTA, delta, false);
        configProvider.putLong(TimeActionsReceiver.KEY_BOOT_TIME, getBootTime(), false);
        configProvider.putLong(TimeActionsReceiver.KEY_TIME_CHEAT, delta, false);
    }

    public static boolean is24HourFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    /** A Date (or epoch millis) in the device's date format, with its time format unless onlyDate. */
    public static String getDateInLocalFormat(Context context, Object value, boolean onlyDate) {
        final Date date;
        // A Number is taken as epoch milliseconds, with any fraction dropped by longValue; any
        // other value is returned as its own string, and null as "".
        if (value instanceof Date) {
            date = (Date) value;
        } else if (value instanceof Number) {
            date = new Date(((Number) value).longValue());
        } else {
            return value == null ? "" : value.toString();
        }
        // Both formats follow the device's locale and settings, so the time part follows the
        // 12/24-hour choice; date and time are joined by one space.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        if (onlyDate) {
            return dateFormat.format(date);
        }
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    /** The SimpleDateFormat pattern the string is written in, or null when none is known. */
    public static String determineDateFormat(String dateString) {
        if (dateString == null) {
            return null;
        }
        // Lower-casing with Locale.US lets an upper-case T, Z or month name match the lower-case
        // patterns, whatever the device language.
        String lower = dateString.trim().toLowerCase(java.util.Locale.US);
        for (Map.Entry<String, String> entry : DATE_FORMAT_REGEXPS.entrySet()) {
            // String.matches needs the whole string to match; the first entry in table order wins.
            if (lower.matches(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static void sleep500millis() {
        sleep(500);
    }

    public static void sleep10sec() {
        sleep(10_000);
    }

    /**
     * An interrupt ends the sleep early, and the thread's interrupt flag is set again so code
     * further up can still see it; no exception reaches the caller.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
