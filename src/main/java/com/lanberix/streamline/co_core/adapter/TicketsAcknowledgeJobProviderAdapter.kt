/*
 * Puts the TicketsAcknowledgeJobImpl from DependencyInjector behind TicketsAcknowledgeJobProvider,
 * so callers depend only on the provider interface and execute just delegates.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.TicketsAcknowledgeJobProvider
import com.lanberix.streamline.jobs.tickets.TicketsAcknowledgeJob
import com.lanberix.streamline.jobs.tickets.TicketsAcknowledgeJobImpl

/** Provide the Tickets Acknowledge job */
class TicketsAcknowledgeJobProviderAdapter : TicketsAcknowledgeJobProvider {

    /**
     * Named syncJob, but it holds the tickets acknowledge job, resolved once at construction.
     */
    private val syncJob: TicketsAcknowledgeJob = DependencyInjector.getInstance(TicketsAcknowledgeJobImpl::class.java)

    override fun execute() {
        syncJob.execute()
    }
}
