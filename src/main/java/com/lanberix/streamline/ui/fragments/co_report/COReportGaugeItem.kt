/*
 * Gauge report item with one required graph and an optional second one, plus date and listener
 * fields.
 */
package com.lanberix.streamline.ui.fragments.co_report

data class COReportGaugeItem(
    override var date: String = "",
    override var isActual: Boolean = false,
    override var eventsListener: COReportEventsListener = COReportEventsListenerIgnored,
    var firstGraph: COReportGraphItem,
    var secondGraph: COReportGraphItem? = null,
) : COReportItem
