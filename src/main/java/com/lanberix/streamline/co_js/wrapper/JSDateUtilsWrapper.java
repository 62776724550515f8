/*
 * Gives scripts date helpers: the current real date, parsing a string with the configured date
 * pattern, and the start or end of the current minute, hour, day, week, month, quarter or year.
 * Boundaries start from the device manager's real date on a Calendar in the default zone, and each
 * takes an optional shift, a count of whole units to move by, with null meaning none; shift -1 on
 * getMonthStart gives the first day of the previous month. The parse format is built on first use
 * and kept for later calls.
 */
package com.lanberix.streamline.co_js.wrapper;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.utils.CODateTimeHelper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.js.wrapper.JSRealDateWrapper;
import com.lanberix.streamline.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class JSDateUtilsWrapper {
    private static final Logger log = LoggerFactory.getLogger(JSDateUtilsWrapper.class);

    /**
     * Null until init first runs, then reused by every later create call.
     */
    protected SimpleDateFormat dateFormat;
    protected JSRealDateWrapper realDateWrapper;
    protected DeviceManager deviceManager;

    public JSDateUtilsWrapper(JSRealDateWrapper realDateWrapper) {
        this.realDateWrapper = realDateWrapper;
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    }

    public Object now() {
        return realDateWrapper.getRealDate();
    }

    /**
     * Returns either a date from the real-date wrapper or the text "Invalid Date", so scripts must
     * check which they got. Input is accepted only if formatting the parsed date gives back
     * exactly the same string: SimpleDateFormat is lenient by default, so day 31 of a 30-day month
     * parses into the next month, formats differently and is rejected. A parse failure is logged
     * and gives the same text.
     */
    public Object create(String dateStringValue) {
        try {
            init();
            Date date = dateFormat.parse(dateStringValue);
            if (!dateStringValue.equals(dateFormat.format(date))) {
                // the parsed date does not format back to the input
                return "Invalid Date";
            }
            return realDateWrapper.getRealDate(date.getTime());
        } catch (ParseException e) {
            log.toError(e);
            return "Invalid Date";
        }
    }

    /**
     * Locale.UK fixes month and day names, so parsing does not vary with the device locale.
     */
    private void init() {
        if (dateFormat == null) {
            ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
            String datePattern = CODateTimeHelper.getCODateTimeFormat(configProvider);
            dateFormat = new SimpleDateFormat(datePattern, Locale.UK);
        }
    }

    public Object getDayStart(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.startOfDay(deviceManager.getCurrentRealDate()));

        if (shift != null) {
            calendar.add(Calendar.DAY_OF_YEAR, shift);
        }

        return calendar.getTime();
    }

    public Object getDayEnd(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.endOfDay(deviceManager.getCurrentRealDate()));

        if (shift != null) {
            calendar.add(Calendar.DAY_OF_YEAR, shift);
        }

        return calendar.getTime();
    }

    /**
     * Monday is set as the first day of the week and the loop steps back one day at a time until
     * it is reached, three days from a Thursday; the shift then moves by whole weeks.
     */
    public Object getWeekStart(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(DateUtils.startOfDay(deviceManager.getCurrentRealDate()));

        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }

        if (shift != null) {
            calendar.add(Calendar.WEEK_OF_YEAR, shift);
        }

        return calendar.getTime();
    }

    /**
     * Steps forward day by day until Sunday, three days from a Thursday; the shift then moves by
     * whole weeks.
     */
    public Object getWeekEnd(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(DateUtils.endOfDay(deviceManager.getCurrentRealDate()));

        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        if (shift != null) {
            calendar.add(Calendar.WEEK_OF_YEAR, shift);
        }

        return calendar.getTime();
    }

    public Object getMonthStart(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.startOfDay(deviceManager.getCurrentRealDate()));
        // Day one exists in every month, so setting it before the shift keeps the result on the
        // first of the target month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

        if (shift != null) {
            calendar.add(Calendar.MONTH, shift);
        }

        return calendar.getTime();
    }

    /**
     * The shift comes before the day is set to the month's actual maximum, so the end follows the
     * target month's length: from the 31st, a shift of 1 into a 30-day month gives the 30th.
     */
    public Object getMonthEnd(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.endOfDay(deviceManager.getCurrentRealDate()));

        if (shift != null) {
            calendar.add(Calendar.MONTH, shift);
        }

        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        return calendar.getTime();
    }

    public Object getQuarterStart(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.startOfDay(deviceManager.getCurrentRealDate()));
        // Month indexes start at 0, so index / 3 * 3 gives the quarter's first month: index 4
        // becomes 3.
        calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) / 3) * 3);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

        if (shift != null) {
            calendar.add(Calendar.MONTH, shift * 3);
        }

        return calendar.getTime();
    }

    public Object getQuarterEnd(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.endOfDay(deviceManager.getCurrentRealDate()));
        // The day is set to 1 first so moving to the quarter's last month cannot spill into the
        // next month; index 4 becomes 5, and the last day is set only after the shift.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) / 3) * 3 + 2);

        if (shift != null) {
            calendar.add(Calendar.MONTH, shift * 3);
        }

        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        return calendar.getTime();
    }

    public Object getYearStart(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.startOfDay(deviceManager.getCurrentRealDate()));
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));

        if (shift != null) {
            calendar.add(Calendar.YEAR, shift);
        }

        return calendar.getTime();
    }

    public Object getYearEnd(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.endOfDay(deviceManager.getCurrentRealDate()));
        // The last day of the year is set before the shift, and adding years keeps it because
        // December has 31 days every year.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));

        if (shift != null) {
            calendar.add(Calendar.YEAR, shift);
        }

        return calendar.getTime();
    }

    /**
     * Clears minutes, seconds and milliseconds; the shift moves by hours.
     */
    public Object getHourStart(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(deviceManager.getCurrentRealDate());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (shift != null) {
            calendar.add(Calendar.HOUR, shift);
        }

        return calendar.getTime();
    }

    /**
     * Sets the last millisecond of the current hour, 59:59.999; the shift moves by hours.
     */
    public Object getHourEnd(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(deviceManager.getCurrentRealDate());
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        if (shift != null) {
            calendar.add(Calendar.HOUR, shift);
        }

        return calendar.getTime();
    }

    /**
     * Clears seconds and milliseconds; the shift moves by minutes.
     */
    public Object getMinuteStart(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(deviceManager.getCurrentRealDate());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (shift != null) {
            calendar.add(Calendar.MINUTE, shift);
        }

        return calendar.getTime();
    }

    public Object getMinuteEnd(Integer shift) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(deviceManager.getCurrentRealDate());
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        if (shift != null) {
            calendar.add(Calendar.MINUTE, shift);
        }

        return calendar.getTime();
    }
}
