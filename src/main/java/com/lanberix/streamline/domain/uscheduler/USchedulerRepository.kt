/*
 * Declares the contract for fetching scheduled sync items from a server for one model and view
 * over a date range, returned wrapped in LCE.
 */
package com.lanberix.streamline.domain.uscheduler

import com.lanberix.streamline.domain.base.LCE
import java.util.Date

interface USchedulerRepository {

    data class USchedulerSyncParams(
        val server: String,
        val modelId: Int,
        val modelViewId: Int,
        val startDate: Date,
        val endDate: Date
    )

    suspend fun syncFromServer(params: USchedulerSyncParams): LCE<List<UScheduledSyncItem>>

}
