/*
 * Shows a calendar screen whose view is built by CalendarUI and whose logic lives in a
 * Koin-injected CalendarViewModel. Once the activity is created, the fragment subscribes to view
 * states and then asks the model to load, using the server, co id and view id from its arguments.
 * Each state type is routed to the UI helper, to the shared action bar and speed-dial FAB on
 * mainView, or to a dialog. User events from CalendarUI come back through the CalendarUIListener
 * overrides and are forwarded to the view model. On view destruction the shared FAB and subtitle
 * are reset so they stop calling into this fragment.
 */
package com.lanberix.streamline.ui.fragments.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanberix.streamline.R
import com.lanberix.streamline.co.ui.uscheduler.USchedulerEventItem
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.uscheduler.USchedulerPeriod
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment
import com.lanberix.streamline.ui.dialog.VariantDialogFragment
import com.lanberix.streamline.ui.fab.FabAction
import com.lanberix.streamline.ui.fab.FabMenu
import com.lanberix.streamline.ui.fragments.base.MvvmFragment
import com.lanberix.streamline.ui.fragments.calendar.vm.CalendarViewModel
import com.lanberix.streamline.ui.fragments.calendar.vm.ViewArgs
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Calendar
import java.util.Date

class CalendarFragment : MvvmFragment(CalendarFragment::class.java), CalendarUIListener {

    /**
     * Argument keys read by startLoading to build the ViewArgs passed to the view model.
     */
    companion object {
        const val ARGS_SERVER = "args__server"
        const val ARGS_CO_ID = "args__co_id"
        const val ARGS_VIEW_ID = "args__view_id"
    }

    override val viewModel: CalendarViewModel by viewModel()
    /**
     * Created along with the fragment, with this fragment as its listener, so every UI callback
     * below arrives through CalendarUIListener.
     */
    private val ui = CalendarUI(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ui.createView(inflater, container)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Subscribes with viewLifecycleOwner before startLoading asks the view model to load.
        observeViewState()
        startLoading()
    }

    override fun onDestroyView() {
        // The FAB belongs to mainView and is nullable, so it is cleared and hidden only when
        // present.
        mainView.fabSpeedDial?.apply {
            clearQuickAction()
            close()
            visibility = View.GONE
        }
        mainView.stopActionBarSubTitleShimmer()
        // Drops the listener that would otherwise call this fragment's view model after the view
        // is gone.
        mainView.setActionBarSubTitleClickListener(null)
        super.onDestroyView()
    }

    private fun observeViewState() {
        // EventsState only triggers a redraw; the events themselves are pulled by the week view
        // through onMonthChange.
        viewModel.observeViewState(viewLifecycleOwner) { state ->
            when (state) {
                is USchedulerViewState.PeriodViewsState -> updatePeriodViews(state)
                is USchedulerViewState.ToolbarsState -> updateToolbar(state)
                is USchedulerViewState.LegendState -> ui.updateLegendList(state)
                is USchedulerViewState.ActionsState -> updateActionsMenu(state)
                is USchedulerViewState.EventsState -> ui.refreshWeekView()
                is USchedulerViewState.CreateEventState -> updateCreateEventDialogs(state)
                is USchedulerViewState.InteractionState -> updateInteractions(state)
            }
        }
    }

    /**
     * Maps the period to a spinner index and visible day count, mirroring onSpinnerItemSelected;
     * WEEK gives 2 and 7, THREE_DAYS 1 and 3, and any other period, DAY included, 0 and 1.
     */
    private fun updatePeriodViews(state: USchedulerViewState.PeriodViewsState) {
        val spinnerSelection: Int
        val visibleDays: Int
        when (state.period) {
            USchedulerPeriod.THREE_DAYS -> {
                spinnerSelection = 1
                visibleDays = 3
            }
            USchedulerPeriod.WEEK -> {
                spinnerSelection = 2
                visibleDays = 7
            }
            else -> {
                spinnerSelection = 0
                visibleDays = 1
            }
        }
        ui.updatePeriodViews(spinnerSelection, visibleDays, state.firstVisibleDay, state.firstVisibleHour, viewModel.period)
    }

    private fun updateToolbar(state: USchedulerViewState.ToolbarsState) {
        mainView.hideActionBarSubTitleIcon()
        mainView.hideActionbarProgress()
        // Breaks only the first ": " into a line break, so "A: B: C" becomes "A:\nB: C".
        mainView.setActionBarSubTitle(state.subTitle.replaceFirst(": ", ":\n", ignoreCase = false))
        // While syncing, the subtitle shimmers and ignores clicks; otherwise a click asks the view
        // model to sync.
        if (state.syncInProgress) {
            mainView.startActionBarSubTitleShimmer()
            mainView.setActionBarSubTitleClickListener(null)
        } else {
            mainView.stopActionBarSubTitleShimmer()
            mainView.setActionBarSubTitleClickListener(View.OnClickListener {
                viewModel.onToolbarSyncIconClick()
            })
        }
        ui.updateToolbar(state)
        mainView.setActionBarTitle(state.title)
    }

    private fun updateActionsMenu(state: USchedulerViewState.ActionsState) {
        mainView.fabSpeedDial?.apply {
            // Labels get the model's plural name as a prefix only when actions come from more than
            // one model; with models X and Y, action Add shows as "Xs: Add".
            val multipleGroups = state.actions.size > 1
            val fabActions = ArrayList<FabAction>()
            state.actions.forEach { (model, actions) ->
                actions.forEach { action ->
                    val label = if (multipleGroups) {
                        model.pluralName + ": " + action.name
                    } else {
                        action.name
                    }
                    // Icon id 0 is passed; if state.onClick is null, tapping the action does
                    // nothing.
                    fabActions += FabAction.of(0, label) {
                        state.onClick?.invoke(action.id, action.modelId, action.server)
                    }
                }
            }
            val fabMenu = FabMenu(fabActions)
            // The FAB stays visible if either menu actions or a quick action exist.
            visibility = if (fabMenu.isEmpty && !hasQuickAction()) View.GONE else View.VISIBLE
            setMenu(fabMenu)
        }
    }

    private fun updateCreateEventDialogs(data: USchedulerViewState.CreateEventState) {
        // A non-null selection goes straight to the time dialog; otherwise the model list, if any,
        // is offered first, and if both are null nothing is shown.
        if (data.selected != null) {
            showCreateEventDialog(data.time)
        } else {
            (data.models)?.let { selectModelForCreateEvent(it) }
        }
    }

    private fun selectModelForCreateEvent(models: List<ModelDefault>) {
        // Choosing a variant immediately reports the model whose id equals the new value; the
        // positive button adds nothing.
        val dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.ENUM)
            .setTitle(l10n.getStringFor(R.string.select_job_to_create))
            .makeNegativeButton(l10n.getStringFor(R.string.cancel))
            .makePositiveButton(l10n.getStringFor(R.string.ok))
            .setVisualValue(ModelVariants(models))
            .setOnValueChangedListener { _, newValue ->
                viewModel.onCreateEventModelSelected(models.firstOrNull { newValue is Int && it.id == newValue }!!)
            }
            .setOnButtonListener(object : CustomViewDialogFragment.OnButtonListener {
                // Left empty because the choice was already reported by the value-changed
                // listener.
                override fun onPositiveClick() {
                }

                override fun onNegativeClick() {
                    viewModel.onCancelCreateEvent()
                }

                override fun onClearClick() {
                }
            })
            .build()
        dialogProvider.show(dialog, "select_job_to_create")
    }

    private fun showCreateEventDialog(time: Calendar) {
        // Built before the listener is attached so the listener can read this dialog's newValue
        // when OK is pressed.
        val dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TIME)
            .setTitle(l10n.getStringFor(R.string.event_create_time_title))
            .setVisualValue(time.time)
            .makePositiveButton("OK")
            .makeNegativeButton("Cancel")
            .build()
        dialogFragment.setOnButtonListener(object : CustomViewDialogFragment.OnButtonListener {
            override fun onPositiveClick() {
                // The TIME dialog's value is cast to Date and handed to the view model as the
                // event time.
                viewModel.onCreateEventConfirmed(dialogFragment.newValue as Date)
            }

            override fun onNegativeClick() {
                viewModel.onCancelCreateEvent()
            }

            override fun onClearClick() {
            }
        })
        dialogProvider.show(dialogFragment, "create_event_time")
    }

    private fun updateInteractions(state: USchedulerViewState.InteractionState) {
        // A disabled state leaves the UI and FAB as they are.
        if (state.interactionEnabled) {
            ui.updateInteractions()
            mainView.fabSpeedDial?.apply {
                // The calendar quick action opens the date picker and makes the FAB visible even
                // with an empty menu.
                setQuickAction(R.drawable.ic_calendar_white_24dp, View.OnClickListener { onDatePickerClicked() })
                visibility = View.VISIBLE
            }
        }
    }

    private fun onDatePickerClicked() {
        // The picked date is reported through the value-changed listener, with no button listener
        // attached.
        val dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.DATE)
            .setTitle(l10n.getStringFor(R.string.select_date))
            .setCancelable(true)
            .makeNegativeButton(l10n.getStringFor(R.string.cancel))
            .makePositiveButton(l10n.getStringFor(R.string.ok))
            .setOnValueChangedListener { _, newValue ->
                viewModel.onDatePickFromAction(newValue as Date)
            }
            .build()
        dialogProvider.show(dialog, "uscheduler_date_pick")
    }

    private fun startLoading() {
        // Missing arguments fall back to an empty server and -1 ids.
        val server = arguments?.getString(ARGS_SERVER) ?: ""
        val coId = arguments?.getInt(ARGS_CO_ID, -1) ?: -1
        val viewId = arguments?.getInt(ARGS_VIEW_ID, -1) ?: -1
        val viewArgs = ViewArgs(server, coId, viewId)
        viewModel.load(viewArgs)
    }

    override fun onButtonLegendClick() {
        viewModel.onButtonLegendClick()
    }

    override fun onLegendListClick() {
        viewModel.onLegendListClick()
    }

    /**
     * Positions match the indices set in updatePeriodViews; any other position is ignored.
     */
    override fun onSpinnerItemSelected(position: Int) {
        when (position) {
            0 -> viewModel.onPeriodChoose(USchedulerPeriod.DAY)
            1 -> viewModel.onPeriodChoose(USchedulerPeriod.THREE_DAYS)
            2 -> viewModel.onPeriodChoose(USchedulerPeriod.WEEK)
        }
    }

    override fun onWeekViewScroll(newFirstVisibleDay: Calendar, firstVisibleHour: Double) {
        this.viewModel.onWeekViewScroll(newFirstVisibleDay, firstVisibleHour)
    }

    override fun onEventClick(eventItem: USchedulerEventItem) {
        this.viewModel.onEventClick(eventItem)
    }

    override fun onEmptyClick(time: Calendar) {
        this.viewModel.onEmptyClick(time)
    }

    /**
     * The week view pulls events synchronously for each month it needs, returning whatever the
     * view model supplies.
     */
    override fun onMonthChange(newYear: Int, newMonth: Int): List<USchedulerEventItem> {
        return this.viewModel.onMonthChange(newYear, newMonth)
    }

    /**
     * Adapts models to the variant dialog; selectedIndex starts at 0, so the first model is
     * preselected, and -1 means nothing is selected.
     */
    private class ModelVariants(models: List<ModelDefault>) : VariantDialogFragment.VariantGroup {
        private val items = models.map { ModelVariantItem(it) }
        private var selectedIndex = 0

        override fun getVariants() = items

        override fun hasSelectedVariant() = selectedIndex != -1

        override fun getSelectedValue() = items[selectedIndex]

        fun getSelectedModel() = items[selectedIndex].model

        /**
         * Looks up the index of the first model with this id; with ids [4, 9], id 9 gives 1 and id
         * 5 gives -1.
         */
        fun setSelectedItemID(id: Int) {
            selectedIndex = items.indices.find {
                id == items[it].model.id
            } ?: -1
        }
    }

    /**
     * Each model shows its name, uses its id as the variant id and has no sub-variants.
     */
    private class ModelVariantItem(val model: ModelDefault) : VariantDialogFragment.VariantGroup.VariantItem {
        override fun getValueFromString(): String {
            return model.name
        }

        override fun getVariantId(): Int {
            return model.id
        }

        override fun getSubVariants(): List<VariantDialogFragment.VariantGroup.VariantItem> {
            return emptyList()
        }
    }
}
