package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.TicketsSyncTaskRunner

class TicketsSyncTaskRunnerDefault(private val jobManager: JobManager) : TicketsSyncTaskRunner {

    override fun run(startAt: Long, interval: Long) {
        val job = TicketsSyncJob()
        jobManager.enqueue(job = job, startAt = startAt, interval = interval)
    }

    /**
     * Uses JOB_ID as both groupId and id, matching the groupId and id set on TicketsSyncJob.
     */
    override fun cancel() {
        jobManager.cancelIfStarted(groupId = TicketsSyncJob.JOB_ID, id = TicketsSyncJob.JOB_ID)
    }
}
