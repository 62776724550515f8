/*
 * Enqueues a new LogRequestQueueJob on the JobManager at the given interval. Cancel passes 6 and
 * 6, which match that job's id and group.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.LogRequestQueueTaskRunner

class LogRequestQueueTaskRunnerDefault(private val jobManager: JobManager) :
    LogRequestQueueTaskRunner {
    override fun run(interval: Long) {
        jobManager.enqueue(
            LogRequestQueueJob(),
            interval = interval
        )
    }

    override fun cancel() {
        jobManager.cancelIfStarted(6, 6)
    }
}
