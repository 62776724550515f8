// Stand-in for the listener types of android-week-view (com.alamkanak.weekview, the generic
// WeekView<T> API), which no registry here serves.
package com.alamkanak.weekview

import android.graphics.RectF
import java.util.Calendar

/** Labels of the day headers and hour rows. */
interface DateTimeInterpreter {
    fun interpretDate(date: Calendar): String

    fun interpretTime(hour: Int): String

    fun onSetNumberOfDays(days: Int) {
    }
}

/** Asked for the events of each month that comes into view. */
interface OnMonthChangeListener<T> {
    fun onMonthChange(startDate: Calendar, endDate: Calendar): List<WeekViewDisplayable<T>>?
}

fun interface OnEventClickListener<T> {
    fun onEventClick(data: T, eventRect: RectF)
}

fun interface OnEmptyViewClickListener {
    fun onEmptyViewClicked(time: Calendar)
}

fun interface ScrollListener {
    fun onFirstVisibleDateChanged(newFirstVisibleDate: Calendar)
}

/** An item that the week view can show. */
interface WeekViewDisplayable<T> {
    fun toWeekViewEvent(): WeekViewEvent<T>
}
