/*
 * Lets the job layer run the journal sync job through the JournalSyncJobProvider interface. The
 * job is fetched from DependencyInjector once, at construction, and each execute call runs it.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.JournalSyncJobProvider
import com.lanberix.streamline.jobs.journal.JournalSyncJob
import com.lanberix.streamline.jobs.journal.JournalSyncJobImpl

class JournalSyncJobProviderAdapter: JournalSyncJobProvider {
    private val coFullSyncJob: JournalSyncJob =
        DependencyInjector.getInstance(JournalSyncJobImpl::class.java) as JournalSyncJob

    override fun execute() {
        coFullSyncJob.execute()
    }
}
