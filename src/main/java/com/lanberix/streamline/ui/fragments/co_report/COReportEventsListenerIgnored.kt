/*
 * Does nothing on any callback, and serves as the default listener for report items.
 */
package com.lanberix.streamline.ui.fragments.co_report

object COReportEventsListenerIgnored : COReportEventsListener {
    override fun onTableTooltipClick(url: String) {}
    override fun onSummaryTooltipClick() {}
    override fun onHighChartTooltipClick(url: String) {}
}
