/*
 * Maps a report, its actual flag and a listener to a display item.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.lanberix.streamline.domain.repository.COReport

interface COReportItemFactory {
    fun create(
        coReport: COReport,
        isActual: Boolean = false,
        eventsListener: COReportEventsListener
    ): COReportItem
}
