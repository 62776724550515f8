/*
 * Implements the calendar view model as seven LiveData view states, and acts as the
 * USchedulerUserInterface that the scheduler logic writes back into. User callbacks are forwarded
 * to the logic. The logic answers through the show, update and fill methods, which copy and
 * replace the matching state. load must run first: it stores the arguments, subscribes to the
 * event bus and hands this object to the logic, and onCleared undoes those last two steps. Loaded
 * events are cached in a set alongside the months already requested, and a sync clears both.
 */
package com.lanberix.streamline.ui.fragments.calendar.vm

import android.graphics.Color
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lanberix.common.bus.interfaces.LanberixEvent
import com.lanberix.common.bus.interfaces.LanberixEventBus
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber
import com.lanberix.streamline.co.ui.uscheduler.LegendItem
import com.lanberix.streamline.co.ui.uscheduler.USchedulerEventItem
import com.lanberix.streamline.co.ui.uscheduler.USchedulerEventItemMapper
import com.lanberix.streamline.co.ui.uscheduler.USchedulerEventMapper
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState
import com.lanberix.streamline.co_core.mapper.ActionItemMapper
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.uscheduler.USchedulerAction
import com.lanberix.streamline.domain.uscheduler.USchedulerEvent
import com.lanberix.streamline.domain.uscheduler.USchedulerLogic
import com.lanberix.streamline.domain.uscheduler.USchedulerPeriod
import com.lanberix.streamline.domain.uscheduler.USchedulerUserInterface
import com.lanberix.streamline.domain.uscheduler.legendRetriever.LegendGroup
import com.lanberix.streamline.events.SessionApprovedEvent
import com.lanberix.streamline.navigation.NavigationManager
import java.util.Calendar
import java.util.Date

class CalendarViewModelImpl(
    private val logger: Logger,
    l10n: L10NProvider,
    navigationManager: NavigationManager,
    private val logic: USchedulerLogic,
    private var eventBus: LanberixEventBus
) : CalendarViewModel(l10n, navigationManager), USchedulerUserInterface {
    /**
     * Set only in load; the server, model and view arg properties read it, so reading them before
     * load throws UninitializedPropertyAccessException.
     */
    private lateinit var viewArgs: ViewArgs
    private val TAG = CalendarViewModelImpl::class.qualifiedName

    // region State

    private val periodViewsState =
        MutableLiveData(USchedulerViewState.PeriodViewsState())

    /**
     * Each state starts with a default instance, so the value?.copy updates below always have
     * something to copy.
     */
    private val toolbarsViewState =
        MutableLiveData(USchedulerViewState.ToolbarsState())

    private val legendViewState =
        MutableLiveData(USchedulerViewState.LegendState())

    private val actionsViewState =
        MutableLiveData(USchedulerViewState.ActionsState())

    private val eventsViewState =
        MutableLiveData(USchedulerViewState.EventsState())

    private val createEventState =
        MutableLiveData(USchedulerViewState.CreateEventState())

    private val interactionViewState =
        MutableLiveData(USchedulerViewState.InteractionState())

    // endregion

    /**
     * List where all loaded events saved to.
     */
    private val events = mutableSetOf<USchedulerEventItem>()

    /**
     * The DAY fallback is used only when the period state holds null, which the default instance
     * prevents; until updatePeriod runs, the period is the default state's.
     */
    override val period: USchedulerPeriod
        get() = periodViewsState.value?.period
            ?: USchedulerPeriod.DAY

    /**
     * All seven states feed one callback, so onChanged receives different USchedulerViewState
     * subtypes and must tell them apart. LiveData also delivers each current value when the owner
     * becomes active.
     */
    override fun observeViewState(owner: LifecycleOwner, onChanged: (USchedulerViewState) -> Unit) {
        periodViewsState.observe(owner) { onChanged(it) }
        toolbarsViewState.observe(owner) { onChanged(it) }
        legendViewState.observe(owner) { onChanged(it) }
        actionsViewState.observe(owner) { onChanged(it) }
        eventsViewState.observe(owner) { onChanged(it) }
        createEventState.observe(owner) { onChanged(it) }
        interactionViewState.observe(owner) { onChanged(it) }
    }

    /**
     * The arguments are stored before logic.onCreateView(this), so the arg properties are readable
     * once the logic holds this interface.
     */
    override fun load(args: ViewArgs) {
        viewArgs = args
        eventBus.listenEvent(eventBusListener, SessionApprovedEvent::class.java)
        logic.onCreateView(this)
    }

    /**
     * Reverses load: unsubscribes from the bus, then detaches the logic.
     */
    override fun onCleared() {
        super.onCleared()
        eventBus.unregister(eventBusListener)
        logic.onDestroyView()
    }

    /*-------------------------------------------------------*
     | Events Bus Listener
     *-------------------------------------------------------*/

    private val eventBusListener = object : LanberixEventSubscriber {
        override fun getSubscriberClass(): Class<*> {
            return CalendarViewModelImpl::class.java
        }

        // load registers this listener for SessionApprovedEvent, and any event it receives
        // triggers the same cache reset as a manual sync click.
        override fun onEvent(lanberixEvent: LanberixEvent) {
            onToolbarSyncIconClick()
        }
    }

    /*-------------------------------------------------------*
     | Action Request
     *-------------------------------------------------------*/

    override fun onToolbarSyncIconClick() {
        logger.toInfo("$TAG Manual sync click on calendar")
        // Clearing the requested months as well means the next onMonthChange for any month asks
        // the logic again, instead of filtering an empty cache.
        events.clear()
        eventsAskedFromLogic.clear()
        // Re-emit the current value so observers reload the events
        eventsViewState.value = eventsViewState.value
    }

    override fun onButtonLegendClick() {
        logic.onButtonLegendClick()
    }

    override fun onLegendListClick() {
        logic.onLegendListClick()
    }

    /**
     * The selection is only stored; the logic is called when the user confirms.
     */
    override fun onCreateEventModelSelected(model: ModelDefault) {
        createEventState.value = createEventState.value?.copy(selected = model)
    }

    override fun onCreateEventConfirmed(time: Date) {
        // The model is read before the reset below sets selected to null. Without a selection the
        // dialog state is still reset, but no event is created.
        val model = createEventState.value?.selected
        createEventState.value = createEventState.value?.copy(
            models = null, selected = null, time = Calendar.getInstance()
        )
        model ?: return
        logic.onCreateEventConfirmed(model, time)
    }

    override fun onCancelCreateEvent() {
        // The same reset as on confirmation, without calling the logic.
        createEventState.value = createEventState.value?.copy(
            models = null, selected = null, time = Calendar.getInstance()
        )
    }

    override fun onPeriodChoose(period: USchedulerPeriod) {
        logic.onPeriodChoose(period)
    }

    /**
     * Events that were already asked to load. Generally. if user asked for event previously
     * it would not be asked later.
     * Consists of pairs of year and month.
     */
    private val eventsAskedFromLogic = mutableSetOf<Pair<Int, Int>>()

    /**
     * The first call for a year and month records the pair, asks the logic and returns an empty
     * list; the events arrive later through showEvents. A repeated call for the same pair filters
     * the shared cache.
     */
    override fun onMonthChange(newYear: Int, newMonth: Int): List<USchedulerEventItem> {
        if (!eventsAskedFromLogic.any { it.first == newYear && it.second == newMonth }) {
            eventsAskedFromLogic.add(Pair(newYear, newMonth))
            logic.needEventsFor(newYear, newMonth)
            return emptyList()
        }
        val eventsForMonth = events.filter { byMonth(it, newYear, newMonth) }
        return eventsForMonth
    }

    private fun byMonth(event: USchedulerEventItem, newYear: Int, newMonth: Int): Boolean {
        // Months are compared with Calendar.MONTH, so newMonth is zero-based. The && pairs bind
        // before ||, so an event matches if its start or its end falls in the month, or if the
        // month lies between them. An event from January to March is returned for February.
        val month = newYear * 12 + newMonth
        // Year times twelve plus month gives a running month index, so months stay consecutive
        // across years: year 1 month 11 gives 23 and year 2 month 0 gives 24.
        val start = event.startTime.get(Calendar.YEAR) * 12 + event.startTime.get(Calendar.MONTH)
        val end = event.endTime.get(Calendar.YEAR) * 12 + event.endTime.get(Calendar.MONTH)
        return event.startTime.get(Calendar.YEAR) == newYear
                && event.startTime.get(Calendar.MONTH) == newMonth
                || event.endTime.get(Calendar.YEAR) == newYear
                && event.endTime.get(Calendar.MONTH) == newMonth
                || start < month && month < end
    }

    override fun onDatePickFromAction(date: Date) {
        // Switches to the day view on the picked date, using the same logic call as a period
        // change.
        logic.onPeriodChoose(USchedulerPeriod.DAY, date)
    }

    override fun onWeekViewScroll(newFirstVisibleDay: Calendar, firstVisibleHour: Double) {
        // Mutates the caller's Calendar and truncates the hour, so 8.75 becomes 8; minutes are
        // left as they were. The current period is passed unchanged.
        newFirstVisibleDay.set(Calendar.HOUR_OF_DAY, firstVisibleHour.toInt())
        logic.onPeriodChoose(
            period,
            newFirstVisibleDay.time
        )
    }

    override fun onEventClick(eventItem: USchedulerEventItem) {
        // Maps the item back to a domain event and passes the period currently shown.
        logic.onEventClick(event = USchedulerEventMapper.from(eventItem), period = period)
    }

    override fun onEmptyClick(time: Calendar) {
        logic.onEmptyClick(time)
    }

    // region USchedulerUserInterface

    override val serverArg get() = viewArgs.server

    override val modelArg get() = viewArgs.modelId

    override val viewArg get() = viewArgs.viewId

    override fun showTitle(title: String?) {
        // A null title is shown as an empty string; the subtitle below is handled the same way.
        toolbarsViewState.value = toolbarsViewState.value?.copy(title = title.orEmpty())
    }

    override fun showToolbarProgress(inProgress: Boolean, message: String?) {
        toolbarsViewState.value = toolbarsViewState.value?.copy(
            syncInProgress = inProgress, subTitle = message.orEmpty()
        )
    }

    override fun fillLegend(legend: List<LegendGroup>) {
        // Flattens all groups into one list in which only each group's first item carries the
        // group title. For example, group A with x and y and group B with z gives x titled A, y,
        // and z titled B. An empty group adds nothing, so its title is dropped. Color.parseColor
        // throws on a colour string it cannot parse.
        legendViewState.value = USchedulerViewState.LegendState(legend.flatMap {
            val groupItems = it.items.map { item ->
                LegendItem(color = Color.parseColor(item.color), title = item.name)
            }.toMutableList()
            // Set group title to first item from the group.
            groupItems.firstOrNull()?.groupTitle = it.title

            return@flatMap groupItems
        })
    }

    override fun updatePeriod(period: USchedulerPeriod) {
        // The data class copy keeps the first visible day and hour as they were.
        periodViewsState.value = periodViewsState.value?.copy(period = period)
    }

    /**
     * Update current period, and save chosen date.
     */
    override fun updatePeriod(period: USchedulerPeriod, firstVisibleDay: Date, firstVisibleHour: Int) {
        // These arguments are positional, so they fill PeriodViewsState's first three constructor
        // parameters in order.
        periodViewsState.value = periodViewsState.value?.copy(
            period, firstVisibleDay, firstVisibleHour
        )
    }

    override fun showLegend() {
        switchLegendVisibility(isVisible = true)
    }

    override fun hideLegend() {
        switchLegendVisibility(isVisible = false)
    }

    private fun switchLegendVisibility(isVisible: Boolean) {
        // Legend visibility is kept in the toolbar state; the legend state holds only the items.
        toolbarsViewState.value = toolbarsViewState.value?.copy(
            isLegendShowing = isVisible
        )
    }

    override fun showEvents(events: List<USchedulerEvent>) {
        // New events are added to the cache rather than replacing it, so every loaded month
        // accumulates until a sync clears them.
        this.events.addAll(events.map { USchedulerEventItemMapper.from(it) })
        // Re-emit the current value so observers reload the events
        eventsViewState.value = eventsViewState.value
    }

    override fun showActions(
        actions: List<Pair<ModelDefault, List<USchedulerAction>>>,
        onClick: (modelId: Int, viewId: Int, action: String) -> Unit
    ) {
        // Keeps each model paired with its actions mapped from their action field, and stores
        // onClick in the state for the view to invoke.
        actionsViewState.value = actionsViewState.value?.copy(
            actions = actions.map { modelActionsPair ->
                modelActionsPair.first to modelActionsPair.second.map {
                    ActionItemMapper.from(it.action)
                }
            }, onClick = onClick
        )
    }

    override fun askUserToCreateEvent(
        models: List<ModelDefault>,
        time: Calendar
    ) {
        // A model is preselected only when exactly one is offered: one model gives that model,
        // while none or several give null so the user chooses.
        val selected =
            models.takeIf { it.size == 1 }?.getOrNull(0)
        // Replaces the whole state instead of copying it, so a previous selection is discarded.
        createEventState.value = USchedulerViewState.CreateEventState(
            models = models,
            selected = selected,
            time = time
        )
    }

    override fun enableInteractions() {
        // Nothing in this class sets the flag back to false.
        interactionViewState.value = interactionViewState.value?.copy(interactionEnabled = true)
    }

    // endregion
}
