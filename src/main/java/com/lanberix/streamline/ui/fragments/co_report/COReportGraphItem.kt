/*
 * Graph report item that holds chart JSON, a date, an actual flag and a listener.
 */
package com.lanberix.streamline.ui.fragments.co_report

data class COReportGraphItem(
    override var date: String = "",
    override var isActual: Boolean = false,
    override val eventsListener: COReportEventsListener = COReportEventsListenerIgnored,
    val json: String
) : COReportItem
