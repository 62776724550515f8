/*
 * The span the calendar shows at once: one day, three days or a week.
 */
package com.lanberix.streamline.co.ui.fragments.calendar;

public enum Period {
    DAY,
    THREE_DAYS,
    WEEK
}
