/*
 * Contract for fetching one report from a chosen server, returning the response wrapped in an LCE.
 */
package com.lanberix.streamline.data.co_report.api

import com.lanberix.streamline.data.record.api.COReportRequestParams
import com.lanberix.streamline.domain.base.LCE

interface COReportsApi {
    suspend fun report(server: String, params: COReportRequestParams): LCE<COReportResponse>
}
