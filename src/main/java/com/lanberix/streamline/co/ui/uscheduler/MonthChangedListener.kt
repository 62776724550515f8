/*
 * Forwards WeekView's month-change callback to the view model, passing the start date's year and
 * zero-based month, so March gives 2, and returns the events the view model supplies.
 */
package com.lanberix.streamline.co.ui.uscheduler

import com.alamkanak.weekview.OnMonthChangeListener
import com.alamkanak.weekview.WeekViewDisplayable
import java.util.Calendar

class MonthChangedListener(private val viewModel: USchedulerViewModel) :
	OnMonthChangeListener<USchedulerEventItem> {

	override fun onMonthChange(startDate: Calendar, endDate: Calendar): List<WeekViewDisplayable<USchedulerEventItem>> {
		val newYear = startDate[Calendar.YEAR]
		val newMonth = startDate[Calendar.MONTH]
		return viewModel.onMonthChange(newYear, newMonth)
	}
}
