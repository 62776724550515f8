/*
 * Enqueues a fresh send-positions job and cancels it using 13 twice, matching the job's id and
 * groupId.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.SendPositionsTaskRunner

class SendPositionsTaskRunnerDefault(
    private val jobManager: JobManager
) : SendPositionsTaskRunner {

    override fun run(interval: Long) {
        val job = SendPositionsJob()
        // startAt is omitted here, so enqueue's default applies to the first run.
        jobManager.enqueue(job, interval = interval)
    }

    override fun cancel() {
        jobManager.cancelIfStarted(13, 13)
    }
}
