package com.lanberix.streamline.ui.fragments.co_report

/**
 * Placeholder item that stands in when there is no report.
 */
object COReportNullItem: COReportItem {
    /**
     * One shared object, so writing date or isActual affects every reference.
     */
    override var date: String = "Null"
    override var isActual: Boolean = false
    override val eventsListener: COReportEventsListener = COReportEventsListenerIgnored

}
