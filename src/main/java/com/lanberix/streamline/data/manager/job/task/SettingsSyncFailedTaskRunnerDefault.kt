/*
 * Enqueues a fresh settings-sync-failed job and cancels it using 14 twice, matching the job's id
 * and groupId.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedTaskRunner

class SettingsSyncFailedTaskRunnerDefault(
    private val jobManager: JobManager
) : SettingsSyncFailedTaskRunner {

    override fun run(startAt: Long, interval: Long) {
        val job = SettingsSyncFailedJob()
        // Both startAt and interval come from the caller, so the first run can be delayed.
        jobManager.enqueue(job, startAt = startAt, interval = interval)
    }

    override fun cancel() {
        jobManager.cancelIfStarted(14, 14)
    }
}
