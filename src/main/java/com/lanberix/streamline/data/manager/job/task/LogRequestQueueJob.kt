/*
 * Defines a job numbered 6 for id, group and hash. Its execute ignores the parameters and
 * delegates to a LogRequestQueueJobProvider injected lazily through Koin.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class LogRequestQueueJob : Job<JobParams?>, KoinComponent {
    override var id = 6
    override val groupId: Int = 6
    override var hash: Long = 6

    private val logRequestQueueJobProvider: LogRequestQueueJobProvider by inject()

    override fun execute(params: JobParams?) {
        logRequestQueueJobProvider.execute()
    }
}
