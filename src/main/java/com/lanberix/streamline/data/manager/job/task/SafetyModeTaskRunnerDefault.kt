/*
 * Enqueues a fresh safety-mode job and cancels it using 10 twice, matching the job's id and
 * groupId.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.SafetyModeTaskRunner

class SafetyModeTaskRunnerDefault(
    private val jobManager: JobManager
) : SafetyModeTaskRunner {

    override fun run(interval: Long) {
        val job = SafetyModeJob()
        // startAt is omitted here, so enqueue's default applies.
        jobManager.enqueue(job, interval = interval)
    }

    override fun cancel() {
        jobManager.cancelIfStarted(10, 10)
    }
}
