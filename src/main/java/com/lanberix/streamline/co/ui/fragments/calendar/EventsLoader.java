/*
 * Connects WeekView's month-change callback to the presenter. The first and last day are passed on
 * unchanged, and the presenter's list is returned as is.
 */
package com.lanberix.streamline.co.ui.fragments.calendar;

import com.alamkanak.weekview.OnMonthChangeListener;
import com.alamkanak.weekview.WeekViewDisplayable;

import java.util.Calendar;
import java.util.List;

class EventsLoader implements OnMonthChangeListener<CustomCalendarEvent> {

    private CustomCalendarPresenter presenter;

    EventsLoader(CustomCalendarPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public List<WeekViewDisplayable<CustomCalendarEvent>> onMonthChange(Calendar firstDay, Calendar lastDay) {
        return presenter.getEventsFor(firstDay, lastDay);
    }
}
