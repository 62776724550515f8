/*
 * Delegates TicketsSyncJobProvider.execute to a TicketsSyncJobImpl that is taken from
 * DependencyInjector once, when the adapter is constructed, and reused for every later call.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.TicketsSyncJobProvider
import com.lanberix.streamline.jobs.tickets.TicketsSyncJob
import com.lanberix.streamline.jobs.tickets.TicketsSyncJobImpl

class TicketsSyncJobProviderAdapter : TicketsSyncJobProvider {

    private val syncJob: TicketsSyncJob = DependencyInjector.getInstance(TicketsSyncJobImpl::class.java)

    override fun execute() {
        syncJob.execute()
    }
}
