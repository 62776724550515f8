/*
 * Logic contract bound to a USchedulerUserInterface through UserInterfaceLogic, taking clicks,
 * month requests, period choices and creation confirmations from the view.
 */
package com.lanberix.streamline.domain.uscheduler

import com.lanberix.streamline.domain.base.UserInterfaceLogic
import com.lanberix.streamline.domain.entity.ModelDefault
import java.util.Calendar
import java.util.Date

interface USchedulerLogic : UserInterfaceLogic<USchedulerUserInterface> {
    /**
     * Returns Unit?, so an implementation may yield null instead of Unit.
     */
    fun onLegendListClick(): Unit?
    fun needEventsFor(newYear: Int, newMonth: Int)
    fun onEventClick(event: USchedulerEvent, period: USchedulerPeriod)
    fun onCreateEventConfirmed(model: ModelDefault, time: Date)
    fun onEmptyClick(time: Calendar)
    fun onButtonLegendClick(): Unit?
    fun onPeriodChoose(period: USchedulerPeriod, firstVisibleDay: Date? = null)
    /**
     * Takes the server, coId and viewId together with the first day to show.
     */
    fun openCalendar(server: String, coId: Int, viewId: Int, firstVisibleDay: Date)
}
