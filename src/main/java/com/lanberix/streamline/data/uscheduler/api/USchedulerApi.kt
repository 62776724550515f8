/*
 * Contract for fetching scheduled tasks from a given server as an LCE-wrapped list.
 */
package com.lanberix.streamline.data.uscheduler.api

import com.lanberix.streamline.domain.base.LCE

interface USchedulerApi {

    suspend fun uscheduler(
        server: String,
        params: USchedulerRequestParams,
    ): LCE<List<UScheduledTaskResponse>>

}
