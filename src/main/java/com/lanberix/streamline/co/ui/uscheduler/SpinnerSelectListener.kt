/*
 * Turns period spinner selections into view model period changes. Positions 0, 1 and 2 choose DAY,
 * THREE_DAYS and WEEK. Any other position is logged but changes nothing. A position set from code
 * can be skipped once through ignoredSelection.
 */
package com.lanberix.streamline.co.ui.uscheduler

import android.view.View
import android.widget.AdapterView
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.uscheduler.USchedulerPeriod

internal class SpinnerSelectListener(private val log: Logger, private val viewModel: USchedulerViewModel) :
    AdapterView.OnItemSelectedListener {

    /**
     * Position set from code; its selection callback is skipped once.
     */
    var ignoredSelection = AdapterView.INVALID_POSITION

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The flag is cleared before the check, so it suppresses at most one callback. If
        // ignoredSelection is 2 and the user picks 1, the flag is reset and 1 is still handled.
        val ignored = position == ignoredSelection
        ignoredSelection = AdapterView.INVALID_POSITION
        if (ignored) return
        log.toInfo("Period spinner item selected: %d".format(position))

        when(position) {
            0 -> {
                viewModel.onPeriodChoose(USchedulerPeriod.DAY)
            }
            1 -> {
                viewModel.onPeriodChoose(USchedulerPeriod.THREE_DAYS)
            }
            2 -> {
                viewModel.onPeriodChoose(USchedulerPeriod.WEEK)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
