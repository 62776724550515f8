/*
 * Enqueues a new NearSiteNotificationJob on the JobManager at the given interval. Cancel passes 8
 * and 8, which must stay equal to that job's id and group.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.NearSiteNotificationTaskRunner

class NearSiteNotificationTaskRunnerDefault(private val jobManager: JobManager) :
    NearSiteNotificationTaskRunner {
    override fun run(interval: Long) {
        jobManager.enqueue(
            NearSiteNotificationJob(),
            interval = interval
        )
    }

    override fun cancel() {
        jobManager.cancelIfStarted(8, 8)
    }
}
