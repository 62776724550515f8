/*
 * Mutable data holder for a summary report item, adding value, text, image, title and tooltip
 * parts to the COReportItem fields.
 */
package com.lanberix.streamline.ui.fragments.co_report

/**
 * Callers must pass backgroundColor, showGrid and showHighStock, since every other field has a
 * default.
 */
data class COReportSummaryItem(
    override var date: String = "",
    override var isActual: Boolean = false,
    override var eventsListener: COReportEventsListener = COReportEventsListenerIgnored,
    var value: SummaryTextItem = SummaryTextItem(),
    var text: SummaryTextItem = SummaryTextItem(),
    var image: SummaryImageItem = SummaryImageItem(),
    var title: SummaryTextItem =  SummaryTextItem(),
    var tooltip: SummaryTooltipItem = SummaryTooltipItem(),
    var backgroundColor: Int,
    var showGrid: Boolean,
    var showHighStock: Boolean,
) : COReportItem
