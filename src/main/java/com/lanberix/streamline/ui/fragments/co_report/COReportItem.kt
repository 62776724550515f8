/*
 * Shared shape of report items: display date, actual flag and an optional listener.
 */
package com.lanberix.streamline.ui.fragments.co_report

interface COReportItem {
    var date: String
    var isActual: Boolean
    val eventsListener: COReportEventsListener?
}
