/*
 * Enqueues a new CheckNewVersionJob with the caller's interval on each run, and cancels it through
 * JobManager by id.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.CheckNewVersionTaskRunner

class CheckNewVersionTaskRunnerDefault(
    private val jobManager: JobManager
) : CheckNewVersionTaskRunner {
    override fun run(interval: Long) {
        val job = CheckNewVersionJob()
        jobManager.enqueue(job, interval = interval)
    }

    override fun cancel() {
        // The pair 3, 3 is CheckNewVersionJob's id and groupId, so changing one side means
        // changing both.
        jobManager.cancelIfStarted(3, 3)
    }
}
