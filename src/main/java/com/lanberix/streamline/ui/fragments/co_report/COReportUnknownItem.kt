/*
 * A single shared placeholder item dated "Unknown" that starts as not actual and ignores events.
 */
package com.lanberix.streamline.ui.fragments.co_report

object COReportUnknownItem : COReportItem {
    override var isActual: Boolean = false
    override var date: String = "Unknown"
    override val eventsListener: COReportEventsListener = COReportEventsListenerIgnored
}
