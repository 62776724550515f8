package com.lanberix.streamline.ui.fragments.calendar.vm

import androidx.lifecycle.LifecycleOwner
import com.lanberix.streamline.co.ui.uscheduler.USchedulerEventItem
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.uscheduler.USchedulerPeriod
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.base.MvvmViewModel
import java.util.Calendar
import java.util.Date

/**
 * To work with calendar fragment. Responsible for the ui.
 */
abstract class CalendarViewModel(
    l10n: L10NProvider,
    navigationManager: NavigationManager
) : MvvmViewModel(l10n, navigationManager) {
    /**
     * Current period. week, month, day
     */
    abstract val period: USchedulerPeriod

    /**
     * Observe what should be displayed.
     */
    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (USchedulerViewState) -> Unit)

    /**
     * Load view by parameters.
     */
    abstract fun load(args: ViewArgs)

    /**
     * Callback that toolbar sync icon was clicked.
     */
    abstract fun onToolbarSyncIconClick()

    /**
     * User wants to hide or show the legend.
     */
    abstract fun onButtonLegendClick()

    /**
     * Legend item was clicked.
     */
    abstract fun onLegendListClick()

    /**
     * User has selected a model for the event to create.
     */
    abstract fun onCreateEventModelSelected(model: ModelDefault)

    /**
     * User has clicked on event creation button. Clicked on hour.
     * @param time time on which user has clicked.
     */
    abstract fun onCreateEventConfirmed(time: Date)

    /**
     * User canceled creation of the event.
     */
    abstract fun onCancelCreateEvent()

    /**
     * User has changed pager page.
     */
    abstract fun onPeriodChoose(period: USchedulerPeriod)

    /**
     * User has changed pager page, but some events for new page month need to be loaded.
     * @return events for new page if were already loaded. Can return empty list
     */
    abstract fun onMonthChange(newYear: Int, newMonth: Int): List<USchedulerEventItem>

    /**
     * User clicked on the action to pick date. So user must be switched to the day view.
     */
    abstract fun onDatePickFromAction(date: Date)

    /**
     * Called when week view was scrolled.
     * @param newFirstVisibleDay first visible day from the view.
     * @param firstVisibleHour first visible hour from the view.
     */
    abstract fun onWeekViewScroll(newFirstVisibleDay: Calendar, firstVisibleHour: Double)

    /**
     * User click on the event from a list.
     * @param eventItem - event bound to the item user interacted with
     */
    abstract fun onEventClick(eventItem: USchedulerEventItem)

    /**
     * User clicked on some empty space (without events) for some particular time.
     * @param time - time on which user has clicked.
     */
    abstract fun onEmptyClick(time: Calendar)
}
