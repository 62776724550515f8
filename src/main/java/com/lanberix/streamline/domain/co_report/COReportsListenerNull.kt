/*
 * Implements COReportsListener with callbacks that all do nothing, so code holding a listener can
 * call it without null checks when no real listener is set.
 */
package com.lanberix.streamline.domain.co_report

import com.lanberix.streamline.domain.navigation.Destination
import com.lanberix.streamline.domain.repository.COReport

/**
 * As an object with no state, this single shared instance can serve every caller.
 */
object COReportsListenerNull : COReportsListener {

    override fun onSelectedViewChanged() {
        // do nothing
    }

    override fun onSelectedViewReloaded() {
        // do nothing
    }

    override fun showEmptyData() {
        // do nothing
    }

    override fun onGetLocalCOReport(coReport: COReport) {
        // do nothing
    }

    override fun onGetRemoteCOReport(coReport: COReport) {
        // do nothing
    }

    override fun showGraphLineTooltipDialog(
        modelName: String,
        destination: Destination
    ) {
        // do nothing
    }
}
