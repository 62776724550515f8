/*
 * Enqueues a new LoginJob to start at the given startAt value rather than at an interval. Cancel
 * passes 1 and 1, matching the job's id and group.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.LoginTaskRunner

class LoginTaskRunnerDefault(private val jobManager: JobManager) : LoginTaskRunner {
    override fun run(startAt: Long) {
        jobManager.enqueue(LoginJob(), startAt = startAt)
    }

    override fun cancel() {
        jobManager.cancelIfStarted(1, 1)
    }
}
