/*
 * Enqueues a new ResourceSyncJob at the given interval. Cancel passes 15 and 15, the same numbers
 * as that job's id and group.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.ResourceSyncTaskRunner

class ResourceSyncTaskRunnerDefault(private val jobManager: JobManager) :
    ResourceSyncTaskRunner {
    override fun run(interval: Long) {
        jobManager.enqueue(ResourceSyncJob(), interval = interval)
    }

    override fun cancel() {
        jobManager.cancelIfStarted(15, 15)
    }
}
