/*
 * Callbacks for tooltip clicks in report items, two of which carry a URL.
 */
package com.lanberix.streamline.ui.fragments.co_report

interface COReportEventsListener {
    fun onTableTooltipClick(url: String)
    fun onSummaryTooltipClick()
    fun onHighChartTooltipClick(url: String)
}
