/*
 * A sealed set of separate state snapshots for the scheduler screen, with one data class each for
 * the period view, toolbars, legend, actions, events, event creation and interaction.
 */
package com.lanberix.streamline.co.ui.uscheduler

import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.uscheduler.USchedulerPeriod
import com.lanberix.streamline.navigation.ActionItem
import java.util.Calendar
import java.util.Date

// This single class stores all the view states of the scheduler screen
sealed class USchedulerViewState {
    /**
     * Defaults are evaluated at each construction, so a default instance starts at today's date
     * and the current hour of day (0–23), e.g. 14 at 2:35 PM.
     */
    data class PeriodViewsState(
        val period: USchedulerPeriod = USchedulerPeriod.DAY,
        val firstVisibleDay: Date = Date(),
        val firstVisibleHour: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    ): USchedulerViewState()

    data class ToolbarsState(
        val syncInProgress: Boolean = false,
        val title: String = "",
        val subTitle: String = "",
        val isLegendShowing: Boolean = false
    ): USchedulerViewState()

    data class LegendState(
        val legendItems: List<LegendItem> = emptyList()
    ): USchedulerViewState()

    /**
     * Each pair joins a model with its action items; onClick receives the pair's index, the item's
     * index within that list, and a date string.
     */
    data class ActionsState(
        val actions: List<Pair<ModelDefault, List<ActionItem>>> = emptyList(),
        val onClick: ((actionGroupPos: Int, actionPos: Int, date: String) -> Unit)? = null
    ): USchedulerViewState()

    data class EventsState(
        val newEventsReceived: Boolean = false
    ): USchedulerViewState()

    /**
     * time defaults to the moment of construction, in the default time zone and locale.
     */
    data class CreateEventState(
        val models: List<ModelDefault>? = null,
        val selected: ModelDefault? = null,
        val time: Calendar = Calendar.getInstance()
    ): USchedulerViewState()

    data class InteractionState(
        val interactionEnabled: Boolean = false
    ): USchedulerViewState()
}
