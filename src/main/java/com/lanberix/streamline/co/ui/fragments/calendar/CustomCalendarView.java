/*
 * The view side of the calendar screen, driven by CustomCalendarPresenter. It exposes arguments,
 * saved state and the first visible day. It draws the calendar for a Period from a given first
 * day, with a scroll offset to restore. It shows the title, legend and sync progress, and
 * isShowing reports whether the view is still displayed.
 */
package com.lanberix.streamline.co.ui.fragments.calendar;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

interface CustomCalendarView {

    Bundle getArgs();

    Calendar getFirstVisibleDay();

    Date getFirstDayFromSavedState();

    String getServer();

    void initViews();

    void initLegend(List<LegendItem> items);

    void showCalendar(@NonNull Period period, Date firstDay, float restoreAdditionalScrollY);

    void setMonthTitle(String msg);

    void showTitle(String msg);

    void onEventsDownloaded();

    void invalidateCalendar();

    CalendarMode getMode();

    void refreshActionBarMenu();

    void showSyncProgress(String msg);

    void hideSyncProgress(String msg);

    void showError(String error);

    boolean isShowing();
}
