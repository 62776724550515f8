/*
 * Schedules the acknowledge job: run enqueues a fresh TicketsAcknowledgeJob with the given start
 * time and interval, and cancel targets it by JOB_ID.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeTaskRunner

class TicketsAcknowledgeTaskRunnerDefault(private val jobManager: JobManager) : TicketsAcknowledgeTaskRunner {

    override fun run(startAt: Long, interval: Long) {
        val job = TicketsAcknowledgeJob()
        jobManager.enqueue(job = job, startAt = startAt, interval = interval)
    }

    override fun cancel() {
        // JOB_ID serves as both groupId and id, as the job sets them.
        jobManager.cancelIfStarted(groupId = TicketsAcknowledgeJob.JOB_ID, id = TicketsAcknowledgeJob.JOB_ID)
    }
}
