/*
 * Sets up the scheduler screen: sources load on the IO dispatcher, the title is shown, and the
 * saved period index is read, falling back to DAY. Event syncing is launched in uiScope without
 * being awaited, then the stored ui field, not the parameter, gets actions, legend and period.
 */
package com.lanberix.streamline.domain.uscheduler

import com.lanberix.streamline.domain.util.DateUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun USchedulerLogicDefault.initView(ui: USchedulerUserInterface) {
    // Sources load first because the title reads mainSource.
    withContext(Dispatchers.IO) {
        initMainSource(ui)
        initChildSources()
    }
    ui.showTitle(mainSource.view.name)
    val key = getPeriodPreferenceKey()
    val periodNumber = withContext(Dispatchers.IO) {
        userPreferences.getInt(key, USchedulerPeriod.DAY.ordinal)
    }
    uiScope.launch {
        syncEvents(eventsChannel)
    }
    this.ui?.run {
        showActions(getAllActions(), this@initView::onActionClick)
        fillLegend(makeLegend())
        enableInteractions()
        firstVisibleDay?.let {
            updatePeriod(
                USchedulerPeriod.values()[periodNumber],
                it,
                DateUtils.getCurrentHours(it)
            )
        }
    }
}
