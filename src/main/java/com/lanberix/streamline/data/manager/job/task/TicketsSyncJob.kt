/*
 * Wraps the sync step as a job whose execute ignores its params and delegates to a provider
 * injected through Koin.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class TicketsSyncJob : Job<JobParams?>, KoinComponent {
    override var id = JOB_ID
    override val groupId = JOB_ID
    override var hash = JOB_ID.toLong()

    private val ticketsSyncJobProvider: TicketsSyncJobProvider by inject()

    override fun execute(params: JobParams?) {
        ticketsSyncJobProvider.execute()
    }

    companion object {
        /**
         * Differs from the acknowledge job's 0x10, keeping the two jobs' ids distinct.
         */
        const val JOB_ID = 0x11
    }
}
