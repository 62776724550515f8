/*
 * Defines a job numbered 7 for id, group and hash. Its execute ignores the parameters and hands
 * the work to a LogRequestJobProvider that Koin injects lazily.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class LogRequestJob : Job<JobParams?>, KoinComponent {
    override var id = 7
    override val groupId: Int = 7
    override var hash: Long = 7

    private val logRequestJobProvider: LogRequestJobProvider by inject()

    override fun execute(params: JobParams?) {
        logRequestJobProvider.execute()
    }
}
