/*
 * Hands a fresh COFullSyncJob to JobManager with the given interval on run, and on cancel asks
 * JobManager to cancel it by id.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.COFullSyncTaskRunner

class COFullSyncTaskRunnerDefault(
    private val jobManager: JobManager
) : COFullSyncTaskRunner {
    override fun run(interval: Long) {
        val job = COFullSyncJob()
        jobManager.enqueue(job, interval = interval)
    }

    override fun cancel() {
        // The 4, 4 pair matches COFullSyncJob's id and groupId and must stay in step with them.
        jobManager.cancelIfStarted(4, 4)
    }
}
