/*
 * Wraps the acknowledge step as a job for the job manager: execute ignores its params and
 * delegates to a provider that Koin injects.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class TicketsAcknowledgeJob : Job<JobParams?>, KoinComponent {
    override var id = JOB_ID
    override val groupId = JOB_ID
    /**
     * id, groupId and hash all come from JOB_ID, so cancelling by that value reaches this job.
     */
    override var hash = JOB_ID.toLong()

    private val ticketsAcknowledgeJobProvider: TicketsAcknowledgeJobProvider by inject()

    override fun execute(params: JobParams?) {
        ticketsAcknowledgeJobProvider.execute()
    }

    companion object {
        const val JOB_ID = 0x10
    }
}
