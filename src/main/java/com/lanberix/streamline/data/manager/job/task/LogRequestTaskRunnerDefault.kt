/*
 * Enqueues a fresh LogRequestJob on the JobManager at the given interval. Cancel passes 7 and 7,
 * the job's own id and group.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.LogRequestTaskRunner

class LogRequestTaskRunnerDefault(private val jobManager: JobManager) : LogRequestTaskRunner {
    override fun run(interval: Long) {
        jobManager.enqueue(LogRequestJob(), interval = interval)
    }

    override fun cancel() {
        jobManager.cancelIfStarted(7, 7)
    }
}
