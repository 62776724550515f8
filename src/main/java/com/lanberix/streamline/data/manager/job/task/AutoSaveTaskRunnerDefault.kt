/*
 * Starts and stops auto-save by handing a new AutoSaveJob to JobManager with the caller's
 * interval, or cancelling it by id.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.AutoSaveTaskRunner

class AutoSaveTaskRunnerDefault(
    private val jobManager: JobManager
) : AutoSaveTaskRunner {
    override fun run(interval: Long) {
        val job = AutoSaveJob()
        jobManager.enqueue(job, interval = interval)
    }

    override fun cancel() {
        // Both 11s mirror AutoSaveJob's id and groupId, so a change there must be repeated here.
        jobManager.cancelIfStarted(11, 11)
    }
}
