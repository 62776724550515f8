/*
 * Callbacks that CalendarUI sends to its owner for legend taps, spinner choices, WeekView clicks
 * and scrolls; onMonthChange must return the events to draw for that year and 0-based month.
 */
package com.lanberix.streamline.ui.fragments.calendar

import com.lanberix.streamline.co.ui.uscheduler.USchedulerEventItem
import java.util.Calendar

interface CalendarUIListener {
    fun onButtonLegendClick()

    fun onLegendListClick()

    fun onSpinnerItemSelected(position: Int)

    fun onMonthChange(newYear: Int, newMonth: Int): List<USchedulerEventItem>

    fun onEmptyClick(time: Calendar)

    fun onEventClick(eventItem: USchedulerEventItem)

    fun onWeekViewScroll(newFirstVisibleDay: Calendar, firstVisibleHour: Double)
}
