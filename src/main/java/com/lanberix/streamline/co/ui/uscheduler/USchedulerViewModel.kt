/*
 * Connects the scheduler screen to USchedulerLogic. Screen callbacks such as clicks, month changes
 * and menu actions go to the logic, and the logic answers through the USchedulerUserInterface
 * methods. Those methods post new immutable state copies to separate LiveData streams for period,
 * toolbar, legend, actions, events, event creation and interaction. onViewCreated must run first,
 * because the server, model and view getters read the lateinit arguments. Events are cached
 * together with the year-month pairs already requested, so the logic is asked once per month until
 * a manual sync clears both sets.
 */
package com.lanberix.streamline.co.ui.uscheduler

import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alamkanak.weekview.WeekView
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState.ActionsState
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState.CreateEventState
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState.EventsState
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState.InteractionState
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState.LegendState
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState.PeriodViewsState
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState.ToolbarsState
import com.lanberix.streamline.co_core.mapper.ActionItemMapper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.UserInterfaceLogic
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.uscheduler.USchedulerAction
import com.lanberix.streamline.domain.uscheduler.USchedulerEvent
import com.lanberix.streamline.domain.uscheduler.USchedulerLogic
import com.lanberix.streamline.domain.uscheduler.USchedulerPeriod
import com.lanberix.streamline.domain.uscheduler.USchedulerUserInterface
import com.lanberix.streamline.domain.uscheduler.legendRetriever.LegendGroup
import com.lanberix.streamline.navigation.BaseViewModel
import com.lanberix.streamline.navigation.NavigationManager
import java.util.Calendar
import java.util.Date

class USchedulerViewModel(
    log: Logger,
    navigationManager: NavigationManager,
    private val logic: USchedulerLogic
) : BaseViewModel<USchedulerUserInterface>(log, navigationManager), USchedulerUserInterface {

    override fun getLogic(): UserInterfaceLogic<USchedulerUserInterface> {
        return logic
    }

    /**
     * Written as a getter, not an initializer. The backing field is declared below it and would
     * still be null while the constructor runs.
     */
    val periodViewsStateData: LiveData<PeriodViewsState> get() = periodViewsState
    private val periodViewsState = MutableLiveData<PeriodViewsState>(PeriodViewsState())

    val toolbarsViewStateData: LiveData<ToolbarsState> get() = toolbarsViewState
    /**
     * The toolbar state last posted. Each change copies this one, since the LiveData's value lags
     * behind a post still pending.
     */
    private var toolbarsState = ToolbarsState()
    private val toolbarsViewState = MutableLiveData<ToolbarsState>(toolbarsState)

    val legendViewStateData: LiveData<LegendState> get() = legendViewState
    private val legendViewState = MutableLiveData<LegendState>(LegendState())

    val actionsViewStateData: LiveData<ActionsState> get() = actionsViewState
    private val actionsViewState = MutableLiveData<ActionsState>(ActionsState())

    /**
     * Cache that every month query filters. Duplicates collapse only as far as
     * USchedulerEventItem's equality allows.
     */
    private val events = mutableSetOf<USchedulerEventItem>()
    /**
     * Year and month pairs already sent to logic.needEventsFor. Months are zero-based, as in
     * byMonth.
     */
    private val eventsAskedFromLogic = mutableSetOf<Pair<Int, Int>>()

    val eventsViewStateData: LiveData<EventsState> get() = eventsViewState
    private val eventsViewState = MutableLiveData<EventsState>(EventsState())

    val createEventStateData: LiveData<CreateEventState> get() = createEventState
    private val createEventState = MutableLiveData<CreateEventState>(CreateEventState())

    val interactionViewStateData: LiveData<InteractionState> get() = interactionViewState
    private val interactionViewState = MutableLiveData<InteractionState>(InteractionState())

    /**
     * Arguments for the fragment: server, model and view ids and the first visible day.
     */
    private lateinit var schedulerArgs: USchedulerArgs

    override fun onViewCreated(args: Bundle) {
        // Throws if the bundle lacks the key.
        schedulerArgs = args.getParcelable<USchedulerArgs>("uscheduler_args")!!

        // A value of 0 means no saved day. onSaveState writes 0 when the view reports no first
        // visible date.
        if (schedulerArgs.firstVisibleDay > 0)
            // Assigned directly rather than posted, so the value already holds the day when
            // super.onViewCreated runs. This assignment needs the main thread.
            periodViewsState.value = periodViewsState.value?.copy(
                firstVisibleDay = Date(schedulerArgs.firstVisibleDay)
            )

        super.onViewCreated(args)
    }

    override val serverArg: String get() = schedulerArgs.server
    override val modelArg: Int get() = schedulerArgs.modelId
    override val viewArg: Int get() = schedulerArgs.viewId

    /**
     * Communication with logic
     */
    fun onEventClick(eventItem: USchedulerEventItem) {
        val event = USchedulerEventMapper.from(eventItem)
        logic.onEventClick(event, periodViewsState.value!!.period)
    }

    /**
     * A null time does nothing and returns null.
     */
    fun onEmptyClick(time: Calendar?) = time?.let { logic.onEmptyClick(it) }

    fun onPeriodChoose(period: USchedulerPeriod) {
        logic.onPeriodChoose(period)
    }

    /**
     * The first call for a month, say (year, 3), records the pair, asks the logic and returns an
     * empty list. When the logic answers through showEvents, the events state is re-posted. A
     * later call for (year, 3) then returns the cached events that byMonth accepts.
     */
    fun onMonthChange(newYear: Int, newMonth: Int): List<USchedulerEventItem> {
        return if (eventsAskedFromLogic.any {
                it.first == newYear && it.second == newMonth
            }) events.filter {
            byMonth(it, newYear, newMonth)
        }.toMutableList()
        else {
            eventsAskedFromLogic.add(Pair(newYear, newMonth))
            logic.needEventsFor(newYear, newMonth)

            mutableListOf()
        }
    }

    /**
     * Calendar.MONTH is zero-based (January = 0), so newMonth must use the same numbering. An
     * event matches if it starts or ends in the month, or if the month lies between them.
     */
    private fun byMonth(event: USchedulerEventItem, newYear: Int, newMonth: Int): Boolean =
        event.startTime.get(Calendar.YEAR) == newYear && event.startTime.get(Calendar.MONTH) == newMonth
                || event.endTime.get(Calendar.YEAR) == newYear && event.endTime.get(Calendar.MONTH) == newMonth
                || event.startTime.get(Calendar.YEAR) * 12 + event.startTime.get(Calendar.MONTH) < newYear * 12 + newMonth
                && newYear * 12 + newMonth < event.endTime.get(Calendar.YEAR) * 12 + event.endTime.get(Calendar.MONTH)

    fun onToolbarSyncIconClick() {
        log.toInfo("Manual sync click on uscheduler")

        // Emptying both sets makes every following onMonthChange ask the logic again.
        events.clear()
        eventsAskedFromLogic.clear()

        // Re-posts the current value unchanged, only to notify observers.
        eventsViewState.postValue(eventsViewState.value)
    }

    fun onButtonLegendClick() = logic.onButtonLegendClick()
    fun onLegendListClick() = logic.onLegendListClick()

    /**
     * Interface implementation
     */
    override fun showTitle(title: String?) {
        // A null title becomes an empty string.
        toolbarsState = toolbarsState.copy(
            title = title ?: ""
        )
        toolbarsViewState.postValue(toolbarsState)
    }

    override fun showToolbarProgress(inProgress: Boolean, message: String?) {
        // Both fields change in one copy, so a single post carries them together.
        toolbarsState = toolbarsState.copy(
            syncInProgress = inProgress,
            subTitle = message ?: ""
        )
        toolbarsViewState.postValue(toolbarsState)
    }

    override fun fillLegend(legend: List<LegendGroup>) {
        val list = mutableListOf<LegendItem>()
        // Each group is flattened into the single list in order.
        legend.forEach { legendGroup ->
            val group = legendGroup.items.map {
                LegendItem(
                    color = Color.parseColor(it.color),
                    title = it.name
                )
            }.toMutableList()

            // Only the first item of a group carries the group title. An empty group adds no
            // items, and its title is dropped.
            group.firstOrNull()?.groupTitle = legendGroup.title
            list.addAll(group)
        }

        legendViewState.postValue(
            LegendState(
                list
            )
        )
    }

    override fun updatePeriod(period: USchedulerPeriod) {
        // Copies the current value, so firstVisibleDay and firstVisibleHour keep whatever was last
        // applied.
        periodViewsState.postValue(
            periodViewsState.value?.copy(
                period = period
            )
        )
    }

    override fun updatePeriod(period: USchedulerPeriod, firstVisibleDay: Date, firstVisibleHour: Int) {
        periodViewsState.postValue(
            periodViewsState.value?.copy(
                period = period,
                firstVisibleDay = firstVisibleDay,
                firstVisibleHour = firstVisibleHour
            )
        )
    }

    override fun showLegend() {
        switchLegendVisibility(true)
    }

    /**
     * Shared by showLegend and hideLegend. It goes through the same toolbarsState copy as the
     * other toolbar updates.
     */
    private fun switchLegendVisibility(isVisible: Boolean) {
        toolbarsState = toolbarsState.copy(
            isLegendShowing = isVisible
        )
        toolbarsViewState.postValue(toolbarsState)
    }

    override fun hideLegend() {
        switchLegendVisibility(false)
    }

    override fun showEvents(events: List<USchedulerEvent>) {

        // The parameter shadows the field, hence this.events. New items are only added, and the
        // cache is cleared only by a manual sync.
        this.events.addAll(
            events.map { USchedulerEventItemMapper.from(it) }
        )

        // Posting the same state object serves as the signal that the cache has grown.
        eventsViewState.postValue(eventsViewState.value)
    }

    override fun showActions(
        actions: List<Pair<ModelDefault, List<USchedulerAction>>>,
        onClick: (modelId: Int, viewId: Int, recordId: String) -> Unit
    ) {

        actionsViewState.postValue(
            actionsViewState.value?.copy(
                onClick = onClick,
                actions = actions.map {
                    // The inner it is each USchedulerAction. Only its action is mapped, and it
                    // stays paired with its model.
                    it.first to it.second.map { ActionItemMapper.from(it.action) }
                }
            )
        )
    }

    override fun askUserToCreateEvent(models: List<ModelDefault>, time: Calendar) {
        createEventState.postValue(
            CreateEventState(
                models,
                if (models.size == 1) models[0] else null,
                time
            )
        )
    }

    override fun enableInteractions() =
        interactionViewState.postValue(
            interactionViewState.value?.copy(
                interactionEnabled = true
            )
        )

    fun onCancelCreateEvent() {
        // Positional copy that clears the models and the selection and sets the time back to now,
        // the same reset as on confirm.
        createEventState.postValue(createEventState.value?.copy(null, null, Calendar.getInstance()))
    }

    fun onCreateEventModelSelected(model: ModelDefault) {
        createEventState.postValue(
            createEventState.value?.copy(
                selected = model
            )
        )
    }

    fun onCreateEventConfirmed(time: Date) {
        // Read before the reset is posted. If nothing was selected, the reset still happens but
        // the logic is not called.
        val model = createEventState.value?.selected

        // Reset models and selection, time goes back to now
        createEventState.postValue(createEventState.value?.copy(
            null,
            null,
            Calendar.getInstance()
        ))

        if (model != null) {
            logic.onCreateEventConfirmed(model, time)
        }
    }

    fun onDatePickFromAction(date: Date) {
        // Jumps to a one-day view of the picked date, scrolled to the current hour of the device
        // clock.
        periodViewsState.postValue(
            periodViewsState.value?.copy(
                period = USchedulerPeriod.DAY,
                firstVisibleDay = date,
                firstVisibleHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            )
        )
    }

    fun onSaveState(outState: Bundle, weekView: WeekView<USchedulerEventItem>) {
        // State can be saved before onViewCreated has set the arguments. In that case nothing is
        // written.
        if (this::schedulerArgs.isInitialized) {
            outState.putParcelable(
                "uscheduler_args",
                schedulerArgs.copy(
                    firstVisibleDay = weekView.firstVisibleDate?.timeInMillis ?: 0L
                )
            )
        }
    }

    fun onWeekViewScroll(newFirstVisibleDay: Calendar, firstVisibleHour: Double) {
        // Scroll positions reach the logic only through the period state. The logic is not called
        // here.
        periodViewsState.postValue(
            periodViewsState.value?.copy(
                firstVisibleDay = newFirstVisibleDay.time,
                firstVisibleHour = firstVisibleHour.toInt()
            )
        )
    }
}
