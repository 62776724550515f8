/*
 * Wraps a CustomCalendarViewItem as a WeekView library event. The constructor builds the
 * WeekViewEvent once, toWeekViewEvent returns it, and the getters read from it.
 */
package com.lanberix.streamline.co.ui.fragments.calendar;

import android.graphics.Color;

import com.alamkanak.weekview.WeekViewDisplayable;
import com.alamkanak.weekview.WeekViewEvent;
import com.lanberix.streamline.co_core.CustomCalendarViewItem;
import com.lanberix.streamline.co_core.TextItem;

import java.util.Calendar;

class CustomCalendarEvent implements WeekViewDisplayable<CustomCalendarEvent> {
    private final WeekViewEvent<CustomCalendarEvent> event;

    CustomCalendarEvent(CustomCalendarViewItem item) {
        WeekViewEvent.Builder<CustomCalendarEvent> builder = new WeekViewEvent.Builder<>(this);
        builder.setId(item.getId());
        // Only the first fill parameter becomes the title; a null or empty list leaves the title
        // unset.
        if (item.fillParameters != null && !item.fillParameters.isEmpty()) {
            TextItem textItem = item.fillParameters.get(0);
            builder.setTitle(textItem.text);
        }
        // A null start or end date leaves that time unset on the builder; the Calendar uses the
        // default time zone and locale.
        if (item.startDate != null) {
            Calendar start = Calendar.getInstance();
            start.setTime(item.startDate);
            builder.setStartTime(start);
        }
        if (item.endDate != null) {
            Calendar end = Calendar.getInstance();
            end.setTime(item.endDate);
            builder.setEndTime(end);
        }
        WeekViewEvent.Style.Builder styleBuilder = new WeekViewEvent.Style.Builder();
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; any other non-empty
        // string throws IllegalArgumentException out of this constructor.
        if (item.bgColor != null && !item.bgColor.isEmpty()) {
            styleBuilder.setBackgroundColor(Color.parseColor(item.bgColor));
        }
        WeekViewEvent.Style style = styleBuilder.build();
        builder.setStyle(style);
        event = builder.build();
    }

    public Calendar getStartTime() {
        return event.getStartTime();
    }

    public Calendar getEndTime() {
        return event.getEndTime();
    }

    @Override
    public WeekViewEvent<CustomCalendarEvent> toWeekViewEvent() {
        return event;
    }

    @Override
    public String toString() {
        // Gives the event id as a decimal string, for example "42" for id 42.
        return Long.toString(event.getId());
    }

    public long getId() {
        return event.getId();
    }
}
