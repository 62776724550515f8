/*
 * Contract for turning one COReport into a COReportSummaryItem.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.lanberix.streamline.domain.repository.COReport

interface COReportSummaryItemCreator {
    fun create(coReport: COReport): COReportSummaryItem
}
