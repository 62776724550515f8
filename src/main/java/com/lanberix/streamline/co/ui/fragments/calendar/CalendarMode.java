/*
 * The two display modes that CustomCalendarView reports through getMode.
 */
package com.lanberix.streamline.co.ui.fragments.calendar;

public enum CalendarMode {
    FULL,
    ACTIVITY_DASHBOARD
}
