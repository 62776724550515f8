/*
 * The presenter side of the calendar screen. CustomCalendarView reports lifecycle changes through
 * onViewCreated and onViewDetach, and also reports period changes, date picks, visible-day changes
 * and clicks on sync, events or empty slots. getEventsFor supplies the events for a date range and
 * is called by EventsLoader whenever WeekView needs a new month.
 */
package com.lanberix.streamline.co.ui.fragments.calendar;

import com.alamkanak.weekview.WeekViewDisplayable;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

interface CustomCalendarPresenter {

    List<WeekViewDisplayable<CustomCalendarEvent>> getEventsFor(Calendar start, Calendar end);

    void onViewCreated(CustomCalendarView view);

    void onViewDetach();

    void onPeriodShown(Period period);

    void onPeriodChoose(Period period);

    void onDatePickFromAction(Date date);

    void onFirstVisibleDayChanged(Calendar day);

    void onCalendarViewDataSetChanged();

    Period getCurrentPeriod();

    void onDatePickButtonClick();

    void onSyncClick();

    void onEventClick(CustomCalendarEvent event);

    void onEmptyViewClicked(Calendar time);

    CustomObject getCustomObject();

    CustomView getCustomView();
}
