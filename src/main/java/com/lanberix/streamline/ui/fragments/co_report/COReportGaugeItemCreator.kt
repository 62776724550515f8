/*
 * Builds a gauge item from a report's raw data.
 */
package com.lanberix.streamline.ui.fragments.co_report

import com.lanberix.streamline.domain.repository.COReport

interface COReportGaugeItemCreator {
    fun create(coReport: COReport): COReportGaugeItem
}
