/*
 * Defines the scheduler screen's side of the feature: it supplies the server, model and view it
 * was opened with, and it receives calls that display the period, progress, legend, actions and
 * events or ask the user to create an event.
 */
package com.lanberix.streamline.domain.uscheduler

import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.uscheduler.legendRetriever.LegendGroup
import java.util.Calendar
import java.util.Date

interface USchedulerUserInterface : UserInterface {
    val serverArg: String
    val modelArg: Int
    val viewArg: Int

    fun showTitle(title: String?)
    fun updatePeriod(period: USchedulerPeriod)
    /**
     * Overload that also moves the visible range to a given first day and hour.
     */
    fun updatePeriod(period: USchedulerPeriod, firstVisibleDay: Date, firstVisibleHour: Int)

    fun showToolbarProgress(inProgress: Boolean, message: String? = null)
    /**
     * Actions are grouped per model, and the click callback receives the model, view and record
     * ids.
     */
    fun showActions(
        actions: List<Pair<ModelDefault, List<USchedulerAction>>>,
        onClick: (modelId: Int, viewId: Int, recordId: String) -> Unit
    )
    fun fillLegend(legend: List<LegendGroup>)
    fun showLegend()
    fun hideLegend()
    fun showEvents(events: List<USchedulerEvent>)
    fun askUserToCreateEvent(models: List<ModelDefault>, time: Calendar)
    fun enableInteractions()
}
