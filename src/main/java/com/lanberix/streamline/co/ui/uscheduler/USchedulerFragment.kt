/*
 * Shows a schedule screen: a WeekView calendar with a period spinner, a month title, a legend
 * panel that fades in and out, and a floating action menu, all driven by the view model. The view
 * model's seven LiveData streams all feed render, which passes each view-state subtype to its own
 * update method. User input goes back to the view model as method calls: spinner choices, legend
 * taps, event and empty-slot clicks, scrolling and dialog results. Listeners for interaction are
 * attached only after an enabled InteractionState arrives. A SessionApprovedEvent from the bus
 * starts the same sync as a click on the toolbar subtitle.
 */
package com.lanberix.streamline.co.ui.uscheduler

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Observer

import com.alamkanak.weekview.WeekView
import com.lanberix.common.bus.implementations.GreenRobotEventBus
import com.lanberix.common.bus.interfaces.LanberixEvent
import com.lanberix.common.bus.interfaces.LanberixEventBus
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.R
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.uscheduler.USchedulerPeriod
import com.lanberix.streamline.domain.uscheduler.USchedulerUserInterface
import com.lanberix.streamline.events.SessionApprovedEvent
import com.lanberix.streamline.navigation.BaseViewModel
import com.lanberix.streamline.navigation.MVVMFragment
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment
import com.lanberix.streamline.ui.fab.FabAction
import com.lanberix.streamline.ui.fab.FabMenu
import com.lanberix.streamline.utils.ViewUtils

import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The fragment also subscribes to the event bus; getSubscriberClass and onEvent implement that
 * subscriber role.
 */
class USchedulerFragment : MVVMFragment<USchedulerFragment, USchedulerUserInterface>(USchedulerFragment::class.java), LanberixEventSubscriber {

    /**
     * Set in listenEvents, which runs at the end of onViewCreated; onDetach checks isInitialized
     * because the fragment can detach without that having run.
     */
    private lateinit var eventBus: LanberixEventBus

    /**
     * Obtained lazily through Koin's viewModel delegate, so it is created on first access.
     */
    private val uSchedulerViewModel: USchedulerViewModel by viewModel()

    /**
     * Created in onViewCreated but not attached there; updateInteractions attaches it, and
     * updatePeriodViews detaches and re-attaches it around programmatic selections.
     */
    private lateinit var spinnerSelectListener: SpinnerSelectListener
    private lateinit var spinnerAdapter: ArrayAdapter<String>
    private lateinit var monthTitle: TextView
    private lateinit var periodSpinner: Spinner
    private lateinit var legendContainer: View
    private lateinit var legendList: LinearLayout
    /**
     * Found in initWeekView rather than onCreateView.
     */
    private lateinit var weekView: WeekView<USchedulerEventItem>

    /**
     * The action bar title is set from ToolbarsState in updateToolbar, not from this value.
     */
    override val title: String
        get() = ""

    override fun getViewModel(): BaseViewModel<USchedulerUserInterface> = uSchedulerViewModel

    override val actionBarMenuID: Int
        get() = R.menu.uscheduler

    override fun getSubscriberClass(): Class<USchedulerFragment> = USchedulerFragment::class.java

    /**
     * Every delivered event starts a sync, whatever its type; only SessionApprovedEvent is
     * subscribed in listenEvents.
     */
    override fun onEvent(lanberixEvent: LanberixEvent?) {
        uSchedulerViewModel.onToolbarSyncIconClick()
    }

    /**
     * mainView belongs to the host and outlives this view, so the FAB is closed and hidden, the
     * shimmer is stopped, and the subtitle listener is cleared so it no longer calls this view
     * model.
     */
    override fun onDestroyView() {
        val fabSpeedDial = mainView.fabSpeedDial
        fabSpeedDial?.close()
        fabSpeedDial?.visibility = View.GONE

        mainView.stopActionBarSubTitleShimmer()
        mainView.setActionBarSubTitleClickListener(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()

        if (this::eventBus.isInitialized) {
            eventBus.unregister(this)
        }
    }

    /**
     * Only looks up views here; the week view is found later in initWeekView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_uscheduler, container, false).apply {
            legendContainer = findViewById(R.id.legendContainer)
            legendList = findViewById(R.id.legendList)
            monthTitle = findViewById(R.id.monthTitle)
            periodSpinner = findViewById(R.id.periodSpinner)
        }

        return view
    }

    /**
     * The spinner adapter is set while no selection listener is attached, so the spinner's initial
     * position is not reported to the view model.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        spinnerSelectListener = SpinnerSelectListener(log, uSchedulerViewModel)

        initPeriodSpinner()
        initWeekView(view)

        view.findViewById<View>(R.id.buttonLegend).setOnClickListener {
            uSchedulerViewModel.onButtonLegendClick()
        }
        // Returning true consumes every touch on the list, and each touch event, not only a
        // completed tap, calls onLegendListClick.
        legendList.setOnTouchListener { _, _ -> uSchedulerViewModel.onLegendListClick(); true }

        super.onViewCreated(view, savedInstanceState)

        observeViewState()
        listenEvents()
    }

    private fun observeViewState() {
        // All streams share render; binding to viewLifecycleOwner removes the observers when the
        // view is destroyed, and LiveData replays the latest value when a new view observes again.
        uSchedulerViewModel.periodViewsStateData.observe(viewLifecycleOwner, Observer(::render))
        uSchedulerViewModel.toolbarsViewStateData.observe(viewLifecycleOwner, Observer(::render))
        uSchedulerViewModel.legendViewStateData.observe(viewLifecycleOwner, Observer(::render))
        uSchedulerViewModel.actionsViewStateData.observe(viewLifecycleOwner, Observer(::render))
        uSchedulerViewModel.eventsViewStateData.observe(viewLifecycleOwner, Observer(::render))
        uSchedulerViewModel.createEventStateData.observe(viewLifecycleOwner, Observer(::render))
        uSchedulerViewModel.interactionViewStateData.observe(viewLifecycleOwner, Observer(::render))
    }

    private fun listenEvents() {
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus::class.java)
        // Only SessionApprovedEvent is requested; onEvent handles it.
        eventBus.listenEvent(this, SessionApprovedEvent::class.java)
    }

    private fun initPeriodSpinner() {
        // The label positions 0, 1 and 2 are the ones updatePeriodViews maps to DAY, THREE_DAYS
        // and WEEK, so reordering the labels breaks that mapping.
        spinnerAdapter = ArrayAdapter(
                activity!!,
                android.R.layout.simple_spinner_dropdown_item,
                arrayOf("Day", "3-day", "Week")
        )
        periodSpinner.adapter = spinnerAdapter
    }

    private fun initWeekView(view: View) {
        weekView = view.findViewById(R.id.weekView)
        with(weekView) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            dateTimeInterpreter = DateTimeInterpreter()
        }
    }

    /**
     * The when covers every state subtype. EventsState carries nothing used here; it only makes
     * the WeekView reload its events.
     */
    private fun render(state: USchedulerViewState) {
        when(state) {
            is USchedulerViewState.PeriodViewsState -> updatePeriodViews(state)
            is USchedulerViewState.ToolbarsState -> updateToolbar(state)
            is USchedulerViewState.LegendState -> updateLegendList(state)
            is USchedulerViewState.ActionsState -> updateActionsMenu(state)
            is USchedulerViewState.EventsState -> weekView.notifyDataSetChanged()
            is USchedulerViewState.CreateEventState -> updateCreateEventDialogs(state)
            is USchedulerViewState.InteractionState -> updateInteractions(state)
        }
    }

    private fun updatePeriodViews(state: USchedulerViewState.PeriodViewsState) {
        // Maps the period to a pair of visible day count and spinner position: THREE_DAYS gives 3
        // and 1, WEEK gives 7 and 2, and anything else, DAY included, gives 1 and 0.
        val (numberOfDays, spinnerSelection) = when(state.period) {
            USchedulerPeriod.THREE_DAYS -> 3 to 1
            USchedulerPeriod.WEEK -> 7 to 2
            else -> 1 to 0
        }
        // The listener is removed and ignoredSelection is set so the programmatic change is not
        // sent back as a user choice. For example, with the state at WEEK and the spinner on Day,
        // ignoredSelection becomes 2 and setSelection(2, false) runs before the listener is
        // restored.
        if (periodSpinner.selectedItemPosition != spinnerSelection) {
            periodSpinner.onItemSelectedListener = null
            spinnerSelectListener.ignoredSelection = spinnerSelection
            spinnerAdapter.notifyDataSetChanged()
            periodSpinner.setSelection(spinnerSelection, false)
            periodSpinner.onItemSelectedListener = spinnerSelectListener
        }

        val firstVisibleDay = Calendar.getInstance().apply {
            time = state.firstVisibleDay
        }

        updateMonthTitle(firstVisibleDay)

        // The view's first visible hour is compared as a whole number through toInt.
        val isFirstVisibleHourValid = weekView.firstVisibleHour.toInt() == state.firstVisibleHour
        // Only year and day of year are compared, so time of day is ignored; a null date, as
        // before the view has one, counts as a mismatch and forces a move.
        val isFirstVisibleDateValid = weekView.firstVisibleDate?.let {
            firstVisibleDay[Calendar.YEAR] == it[Calendar.YEAR] &&
                firstVisibleDay[Calendar.DAY_OF_YEAR] == it[Calendar.DAY_OF_YEAR]
        } ?: false
        val isNumberOfVisibleDaysValid = weekView.numberOfVisibleDays == numberOfDays

        // The week view is moved only when the hour, the date or the day count differs from
        // the state. Repeated states leave the user's scroll position alone.
        if (!isFirstVisibleHourValid || !isFirstVisibleDateValid || !isNumberOfVisibleDaysValid) {
            weekView.numberOfVisibleDays = numberOfDays
            // The jump to the date and hour is posted to run 100 ms later, not immediately after
            // the day count changes.
            weekView.postDelayed({
                weekView.goToDate(firstVisibleDay)
                weekView.goToHour(state.firstVisibleHour)
            }, 100)
        }
    }

    private fun updateToolbar(state: USchedulerViewState.ToolbarsState) {
        with(mainView) {
            hideActionBarSubTitleIcon()
            hideActionbarProgress()
            // Only the first ": " becomes a line break: "Synced: 10:30" turns into
            // "Synced:\n10:30", since "10:30" has no colon followed by a space.
            setActionBarSubTitle(state.subTitle.replaceFirst(": ", ":\n"))
            // While a sync runs, the subtitle shimmers and has no click listener, so no second
            // sync can start from it; otherwise a click starts one.
            if (state.syncInProgress) {
                startActionBarSubTitleShimmer()
                setActionBarSubTitleClickListener(null)
            } else {
                stopActionBarSubTitleShimmer()
                setActionBarSubTitleClickListener { uSchedulerViewModel.onToolbarSyncIconClick() }
            }

            // This also runs when the legend is visible but partway through a fade-out, because
            // alpha is below 1.
            if (state.isLegendShowing &&
                (legendContainer.visibility != View.VISIBLE || legendContainer.alpha < 1f)
            ) {
                // Cancelling drops any pending fade-out, and a cancelled ViewPropertyAnimator does
                // not run its withEndAction, so the hide action never fires. A legend that was
                // hidden restarts from alpha 0; a visible one fades up from its current alpha.
                legendContainer.animate().cancel()
                if (legendContainer.visibility != View.VISIBLE) legendContainer.alpha = 0f
                legendContainer.visibility = View.VISIBLE
                legendContainer.animate().alpha(1f).setDuration(300).interpolator =
                        DecelerateInterpolator()
                setActionBarTitle(state.title)
                // Returns early so the hide branch is skipped; the title is set here because that
                // call is skipped too.
                return
            }

            if (!state.isLegendShowing && legendContainer.visibility == View.VISIBLE) {
                // Fades the legend to transparent over 300 ms, then hides it in the end action;
                // this only runs if the fade ends without being cancelled.
                legendContainer.animate().alpha(0f).setDuration(300)
                        .setInterpolator(AccelerateInterpolator())
                        .withEndAction {
                            ViewUtils.setVisible(legendContainer, false)
                        }
            }

            setActionBarTitle(state.title)
        }
    }

    private fun updateLegendList(state: USchedulerViewState.LegendState) {
        // The legend is rebuilt from scratch on each LegendState, so items are never duplicated
        // across updates.
        legendList.removeAllViews()
        for (item in state.legendItems) {
            legendList.addView(makeLegendItemView(item))
        }
    }

    private fun makeLegendItemView(item: LegendItem): View {
        val v = LayoutInflater.from(context).inflate(R.layout.list_item_calendar_legend, null)
        // A blank group title leaves the groupTitle view with the visibility its layout gives it.
        if (!item.groupTitle.isBlank()) {
            v.findViewById<TextView>(R.id.groupTitle).apply {
                text = item.groupTitle
                visibility = View.VISIBLE
            }
        }
        val titleColorSquare = v.findViewById<View>(R.id.color)
        val titleTextView = v.findViewById<TextView>(R.id.title)

        titleColorSquare.setBackgroundColor(item.color)
        titleTextView.text = item.title

        return v
    }

    private fun updateActionsMenu(state: USchedulerViewState.ActionsState) {
        mainView.fabSpeedDial?.run {
            // A "pluralName: action" prefix is added only when the actions come from more than one
            // group; with a single group, plain action names are shown.
            val groupName = state.actions.size > 1
            val fabActions = arrayListOf<FabAction>()
            for ((tab, actions) in state.actions) {
                actions.mapTo(fabActions) { action ->
                    val name = if (groupName)
                        "${tab.pluralName}: ${action.name}"
                    else
                        action.name
                    // The click passes the action's id, modelId and server to state.onClick; a
                    // null onClick makes the click do nothing.
                    FabAction.of(0, name, View.OnClickListener { state.onClick?.invoke(action.id, action.modelId, action.server) })
                }
            }
            val fabMenu = FabMenu(fabActions)
            // An empty menu hides the FAB instead of showing a button with no actions.
            visibility = if (fabMenu.isEmpty) View.GONE else View.VISIBLE
            setMenu(fabMenu)
        }
    }

    private fun updateCreateEventDialogs(state: USchedulerViewState.CreateEventState) {
        // Without a selected model, the picker opens only when models is non-null; with a
        // selection, the time dialog opens.
        if (state.selected == null) {
            state.models?.let { selectModelForCreateEvent(it) }
        } else {
            showCreateEventDialog(state.time)
        }
    }

    private fun selectModelForCreateEvent(models: List<ModelDefault>) {
        val dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.ENUM)
                .setTitle(l10n.getStringFor(R.string.select_job_to_create))
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setVisualValue(ModelVariants(models))
                .setOnValueChangedListener(object : SimpleDialogFragment.OnValueChangedListener {
                    override fun onValueChanged(oldValue: Any?, newValue: Any?) {
                        // The new value is cast to Int and matched against model ids; model!!
                        // throws if no model has that id.
                        val model = models.find { it.id == (newValue as? Int) }
                        uSchedulerViewModel.onCreateEventModelSelected(model!!)
                    }
                })
                .setOnButtonListener(object : CustomViewDialogFragment.OnButtonListener {
                    // OK does nothing itself, because the choice was already reported through
                    // onValueChanged.
                    override fun onPositiveClick() {
                    }

                    override fun onNegativeClick() {
                        uSchedulerViewModel.onCancelCreateEvent()
                    }

                    override fun onClearClick() {
                    }

                })
                .build()
        dialogProvider.show(dialog, "select_job_to_create")
    }

    private fun showCreateEventDialog(time: Calendar) {
        val dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TIME)
            .setTitle(l10n.getStringFor(R.string.event_create_time_title))
            .setVisualValue(time.time)
            .makePositiveButton("OK")
            .makeNegativeButton("Cancel").build()
        // The button listener is attached after build because it must read the built dialog's
        // newValue, which is cast to Date.
        dialog.setOnButtonListener(object : CustomViewDialogFragment.OnButtonListener {
            override fun onPositiveClick() {
                uSchedulerViewModel.onCreateEventConfirmed(dialog.newValue as Date)
            }

            override fun onNegativeClick() {
                uSchedulerViewModel.onCancelCreateEvent()
            }

            override fun onClearClick() {
            }
        })
        dialogProvider.show(dialog, "create_event_time")
    }

    private fun updateInteractions(state: USchedulerViewState.InteractionState) {
        // A disabled state changes nothing, so listeners attached earlier stay in place.
        if (!state.interactionEnabled) return

        weekView.visibility = View.VISIBLE

        // Spinner choices reach the view model only from here on.
        periodSpinner.onItemSelectedListener = spinnerSelectListener

        weekView.run {
            setOnMonthChangeListener(
                MonthChangedListener(
                    uSchedulerViewModel
                )
            )
            setOnEventClickListener { event, _ ->
                uSchedulerViewModel.onEventClick(event)
            }
            setOnEmptyViewClickListener {
                uSchedulerViewModel.onEmptyClick(it)
            }
            // Sends the new first visible day together with the week view's current first visible
            // hour.
            scrollListener = { firstVisibleDay ->
                uSchedulerViewModel.onWeekViewScroll(firstVisibleDay, weekView.firstVisibleHour)
            }
        }

        val datePickItem: MenuItem? = mainView.menu.findItem(R.id.menu_item_date_pick)
        // The listener is replaced each time an enabled InteractionState arrives; returning false
        // leaves the click unconsumed for normal menu handling.
        datePickItem?.setOnMenuItemClickListener {
            log.toInfo("Date pick action clicked on uscheduler")
            // The picked date reaches the view model only through onValueChanged; neither button
            // has a listener of its own.
            val datePickDialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.DATE).setTitle(l10n.getStringFor(R.string.select_date)).setCancelable(true).makeNegativeButton(l10n.getStringFor(R.string.cancel)).makePositiveButton(l10n.getStringFor(R.string.ok)).setOnValueChangedListener(object : SimpleDialogFragment.OnValueChangedListener {
                override fun onValueChanged(oldValue: Any?, newValue: Any?) {
                    uSchedulerViewModel.onDatePickFromAction(newValue as Date)
                }
            }).build()
            dialogProvider.show(datePickDialog, "uscheduler_date_pick")
            false
        }
    }

    private fun updateMonthTitle(firstVisibleDay: Calendar) {
        var title = firstVisibleDay
        // if the week spans 2 different months, display the 2nd month's month
        val period = uSchedulerViewModel.periodViewsStateData.value?.period ?: USchedulerPeriod.DAY
        if (period == USchedulerPeriod.THREE_DAYS || period == USchedulerPeriod.WEEK) {
            // The check day is one day after the first visible day for THREE_DAYS and three days
            // after it for WEEK. Calendar is lenient, so an overflowing day rolls over: a first
            // visible day of January 30 plus 3 gives day 33, which is February 2, and the title
            // shows February.
            val lastDay = Calendar.getInstance().apply {
                timeInMillis = firstVisibleDay.timeInMillis
                set(Calendar.DAY_OF_MONTH, get(Calendar.DAY_OF_MONTH) + if (period == USchedulerPeriod.THREE_DAYS) 1 else 3)
            }
            // if the week spans 2 different months, display the 2nd month's month
            if (lastDay[Calendar.MONTH] != firstVisibleDay[Calendar.MONTH]) {
                title = lastDay
            }
        }

        // Locale.US always gives the English month name, whatever the device locale.
        val month = title.getDisplayName(
            Calendar.MONTH,
            Calendar.LONG, Locale.US
        )
        val year = title[Calendar.YEAR]

        monthTitle.text = "$month $year"
    }

    /**
     * Saving is delegated to the view model, which gets both the bundle and the week view.
     */
    override fun saveState(outState: Bundle) = uSchedulerViewModel.onSaveState(outState, weekView)
}
