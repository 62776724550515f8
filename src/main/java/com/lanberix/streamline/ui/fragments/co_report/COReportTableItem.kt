/*
 * A report item that carries an HTML table, whose events go to the ignoring listener by default.
 */
package com.lanberix.streamline.ui.fragments.co_report

data class COReportTableItem(
    override var date: String,
    override var isActual: Boolean = false,
    override val eventsListener: COReportEventsListener = COReportEventsListenerIgnored,
    val html: String
) : COReportItem
