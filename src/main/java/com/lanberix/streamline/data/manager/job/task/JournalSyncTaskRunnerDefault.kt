/*
 * Builds a new JournalSyncJob and enqueues it with the given interval on run, and cancels it
 * through JobManager on cancel.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.JournalSyncTaskRunner

class JournalSyncTaskRunnerDefault(
    private val jobManager: JobManager
) : JournalSyncTaskRunner {
    override fun run(interval: Long) {
        val job = JournalSyncJob()
        jobManager.enqueue(job, interval = interval)
    }

    override fun cancel() {
        // 5, 5 matches JournalSyncJob's id and groupId and must follow any change to them.
        jobManager.cancelIfStarted(5, 5)
    }
}
