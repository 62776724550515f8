/*
 * Formats WeekView labels in the device's default locale: day headers as day-of-month plus short
 * weekday, and hour labels as HH:mm.
 */
package com.lanberix.streamline.co.ui.uscheduler

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal class DateTimeInterpreter : com.alamkanak.weekview.DateTimeInterpreter {

	val dateFormat = SimpleDateFormat("d EEE", Locale.getDefault())
	val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
	/**
	 * A single calendar is reused by interpretTime. Only its hour is changed per call, so the
	 * minute stays 0 and hour 9 gives "09:00".
	 */
	val calendar = Calendar.getInstance().apply {
		set(Calendar.MINUTE, 0)
	}

	override fun onSetNumberOfDays(days: Int) {
		super.onSetNumberOfDays(days)
	}

	override fun interpretDate(date: Calendar): String {
		return dateFormat.format(date.time)
	}

	override fun interpretTime(hour: Int): String {
		calendar.set(Calendar.HOUR_OF_DAY, hour)
		return timeFormat.format(calendar.time)
	}
}
