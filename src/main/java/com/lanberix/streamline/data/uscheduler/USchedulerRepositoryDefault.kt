/*
 * Fetches scheduled tasks for a server from the scheduler API and turns each response into a
 * domain sync item. syncFromServer calls loadScheduledTasks, which sends the request, and then
 * passes every returned task through mapScheduledTask.
 */
package com.lanberix.streamline.data.uscheduler

import com.lanberix.streamline.data.uscheduler.api.UScheduledTaskResponse
import com.lanberix.streamline.data.uscheduler.api.USchedulerApi
import com.lanberix.streamline.data.uscheduler.api.USchedulerRequestParams
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.entity.IdTime
import com.lanberix.streamline.domain.uscheduler.UScheduledSyncItem
import com.lanberix.streamline.domain.uscheduler.USchedulerRepository
import com.lanberix.streamline.domain.uscheduler.USchedulerRepository.USchedulerSyncParams

class USchedulerRepositoryDefault(
    private val logger: Logger,
    private val uSchedulerApi: USchedulerApi,
) : USchedulerRepository {

    override suspend fun syncFromServer(
        params: USchedulerSyncParams
    ): LCE<List<UScheduledSyncItem>> {
        val tasks = loadScheduledTasks(params)
        // No data loaded means there is nothing to map
        return if (tasks.data == null) LCE.Empty
        else tasks.map {
            it!!.map { scheduledTask -> mapScheduledTask(scheduledTask) }
        }
    }

    internal suspend fun loadScheduledTasks(
        params: USchedulerSyncParams
    ): LCE<List<UScheduledTaskResponse>> {
        // Only the model view id, model id and date range go into the request; the server is
        // passed separately as the call target.
        val requestParams = USchedulerRequestParams(
            params.modelViewId, params.modelId, params.startDate, params.endDate
        )

        return uSchedulerApi.uscheduler(params.server, requestParams)
    }

    /**
     * Missing fields become defaults: null modelId gives 0, null alias an empty string, null
     * records an empty list, so a fully empty task yields modelId 0, alias "" and no records.
     */
    internal fun mapScheduledTask(task: UScheduledTaskResponse) =
        UScheduledSyncItem(
            modelId = task.modelId ?: 0,
            modelAlias = task.modelAlias.orEmpty(),
            records = task.records?.map { record ->
                IdTime(record.id, record.time)
            }.orEmpty()
        )
}
