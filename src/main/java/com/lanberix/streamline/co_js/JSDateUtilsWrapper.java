/*
 * Date helpers for scripts. They parse text in the configured date-time format and compute the
 * start or end of the current minute, hour, day, week, month, quarter or year, each moved by an
 * optional offset in that unit. Every boundary starts from the device manager's current real date
 * and uses a Calendar in the default zone, and boundaries come back as plain Date objects. Parsed
 * dates and the current date come back through the real-date wrapper instead. The parse format is
 * built on the first create call and then reused.
 */
package com.lanberix.streamline.co_js;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.utils.CODateTimeHelper;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.js.JSRealDateWrapper;
import com.lanberix.streamline.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class JSDateUtilsWrapper {

    private static final Logger log = LoggerFactory.getLogger(JSDateUtilsWrapper.class);

    protected DeviceManager deviceManager;
    /**
     * Null until create first calls init.
     */
    protected SimpleDateFormat dateFormat;
    protected JSRealDateWrapper realDateWrapper;

    public JSDateUtilsWrapper(JSRealDateWrapper dateWrapper) {
        this.realDateWrapper = dateWrapper;
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    }

    private void init() {
        if (dateFormat == null) {
            String sdf = CODateTimeHelper.getCODateTimeFormat(DependencyInjector.getInstance(ConfigProviderImpl.class));
            // Locale.UK fixes month and day names whatever the device locale is.
            dateFormat = new SimpleDateFormat(sdf, Locale.UK);
        }
    }

    public Object create(String text) {
        try {
            init();
            final Date date = dateFormat.parse(text);
            // Round-trip check: the text is accepted only if formatting the parsed date gives back
            // exactly the same text. This rejects lenient rollovers, such as day 31 in a 30-day
            // month turning into the next month, and ignored trailing characters.
            if (text.equals(dateFormat.format(date))) {
                return realDateWrapper.getRealDate(date.getTime());
            } else {
                // Errors come back as the string "Invalid Date" instead of being thrown, so
                // scripts must check the type of the result.
                return "Invalid Date";
            }
        } catch (ParseException e) {
            log.toError(e);
            return "Invalid Date";
        }
    }

    /**
     * @param offset day count will be added to end of day (may be negative)
     */
    public Object getDayEnd(Integer offset) {
        // A null offset means today; for example, -1 gives the end of yesterday.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.endOfDay(deviceManager.getCurrentRealDate()));
        if (offset != null) {
            calendar.add(Calendar.DAY_OF_YEAR, offset);
        }
        return calendar.getTime();
    }

    /**
     * @param offset day count will be added to start of day (may be negative)
     */
    public Object getDayStart(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.startOfDay(deviceManager.getCurrentRealDate()));
        if (offset != null) {
            calendar.add(Calendar.DAY_OF_YEAR, offset);
        }
        return calendar.getTime();
    }

    public Object getHourEnd(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(deviceManager.getCurrentRealDate());
        // Minutes, seconds and milliseconds are set to their highest values, which gives
        // hh:59:59.999 of the current hour; the offset then moves it by whole hours.
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        if (offset != null) {
            calendar.add(Calendar.HOUR, offset);
        }
        return calendar.getTime();
    }

    public Object getHourStart(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(deviceManager.getCurrentRealDate());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (offset != null) {
            calendar.add(Calendar.HOUR, offset);
        }
        return calendar.getTime();
    }

    public Object getMinuteEnd(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(deviceManager.getCurrentRealDate());
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        if (offset != null) {
            calendar.add(Calendar.MINUTE, offset);
        }
        return calendar.getTime();
    }

    public Object getMinuteStart(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(deviceManager.getCurrentRealDate());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (offset != null) {
            calendar.add(Calendar.MINUTE, offset);
        }
        return calendar.getTime();
    }

    public Object getMonthEnd(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.endOfDay(deviceManager.getCurrentRealDate()));
        if (offset != null) {
            // The month is shifted before the last day is set, so the target month's own length is
            // used. For example, from day 31 with offset 1, Calendar clamps into the shorter next
            // month, and the result is that month's last day.
            calendar.add(Calendar.MONTH, offset);
        }
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public Object getMonthStart(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.startOfDay(deviceManager.getCurrentRealDate()));
        // Day 1 is set before the month shift, so no clamping can occur.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        if (offset != null) {
            calendar.add(Calendar.MONTH, offset);
        }
        return calendar.getTime();
    }

    public Object getQuarterEnd(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.endOfDay(deviceManager.getCurrentRealDate()));
        // Maps a zero-based month to the last month of its quarter: month 4 gives 4/3*3+2 = 5. The
        // day is set to 1 first so that the month change cannot spill over, as day 31 would in a
        // 30-day month.
        int month = calendar.get(Calendar.MONTH) / 3 * 3 + 2;
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        if (offset != null) {
            // Offsets count whole quarters of three months each.
            int add = offset.intValue() * 3;
            calendar.add(Calendar.MONTH, add);
        }
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public Object getQuarterStart(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.startOfDay(deviceManager.getCurrentRealDate()));
        // Maps a month to the first month of its quarter: month 10 gives 10/3*3 = 9.
        int month = calendar.get(Calendar.MONTH) / 3 * 3;
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        if (offset != null) {
            int add = offset.intValue() * 3;
            calendar.add(Calendar.MONTH, add);
        }
        return calendar.getTime();
    }

    public Object getWeekEnd(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        // Weeks run from Monday to Sunday. The date moves forward one day at a time until it
        // reaches Sunday, so on a Sunday it stays put; the offset then moves whole weeks.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(DateUtils.endOfDay(deviceManager.getCurrentRealDate()));
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (offset != null) {
            calendar.add(Calendar.WEEK_OF_YEAR, offset);
        }
        return calendar.getTime();
    }

    public Object getWeekStart(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(DateUtils.startOfDay(deviceManager.getCurrentRealDate()));
        // Moves back at most six days to reach Monday.
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        if (offset != null) {
            calendar.add(Calendar.WEEK_OF_YEAR, offset);
        }
        return calendar.getTime();
    }

    public Object getYearEnd(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.endOfDay(deviceManager.getCurrentRealDate()));
        // The year's last day, 365 or 366, is set before the year shift.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
        if (offset != null) {
            calendar.add(Calendar.YEAR, offset);
        }
        return calendar.getTime();
    }

    public Object getYearStart(Integer offset) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.startOfDay(deviceManager.getCurrentRealDate()));
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
        if (offset != null) {
            calendar.add(Calendar.YEAR, offset);
        }
        return calendar.getTime();
    }

    public Object now() {
        // Delegates to the real-date wrapper for the current date.
        return realDateWrapper.getRealDate();
    }
}
