/*
 * Enqueues a fresh restart-media job and cancels it using 9 twice, matching the job's id and
 * groupId.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.RestartMediaTaskRunner

class RestartMediaTaskRunnerDefault(
    private val jobManager: JobManager
) : RestartMediaTaskRunner {

    override fun run(interval: Long) {
        val job = RestartMediaJob()
        // startAt is omitted here, so enqueue's default applies.
        jobManager.enqueue(job, interval = interval)
    }

    override fun cancel() {
        jobManager.cancelIfStarted(9, 9)
    }
}
