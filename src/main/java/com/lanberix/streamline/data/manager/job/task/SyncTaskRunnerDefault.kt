/*
 * Enqueues a fresh sync job and cancels it using 12 twice, matching the job's id and groupId.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.SyncTaskRunner

class SyncTaskRunnerDefault(
    private val jobManager: JobManager
) : SyncTaskRunner {

    override fun run(interval: Long) {
        val job = SyncJob()
        // startAt is omitted, so enqueue's default applies.
        jobManager.enqueue(job, interval = interval)
    }

    override fun cancel() {
        jobManager.cancelIfStarted(12, 12)
    }
}
