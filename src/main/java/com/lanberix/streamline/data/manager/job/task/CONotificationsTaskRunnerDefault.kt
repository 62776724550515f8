/*
 * Schedules the notifications job with both a start time and an interval, unlike the other runners
 * here, and cancels it through its fixed id pair.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.CONotificationsTaskRunner

class CONotificationsTaskRunnerDefault(
    private val jobManager: JobManager
) : CONotificationsTaskRunner {
    override fun run(startAt: Long, interval: Long) {
        val job = CONotificationsJob()
        // Both startAt and interval are forwarded unchanged, so their units are whatever
        // JobManager.enqueue expects.
        jobManager.enqueue(job, startAt = startAt, interval = interval)
    }

    override fun cancel() {
        // 18, 18 mirrors CONotificationsJob's id and groupId.
        jobManager.cancelIfStarted(18, 18)
    }
}
