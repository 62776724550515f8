/*
 * Gives the COFullSyncJobProvider interface the injector's COFullSyncJobImpl, with execute simply
 * passed through.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.COFullSyncJobProvider
import com.lanberix.streamline.jobs.cosync.COFullSyncJob
import com.lanberix.streamline.jobs.cosync.COFullSyncJobImpl

/**
 * <h3>Class: COFullSyncJobProviderAdapter</h3>
 */
internal class COFullSyncJobProviderAdapter: COFullSyncJobProvider {
    /**
     * Fetched once when the adapter is built; each execute runs this same instance.
     */
    private val coFullSyncJob = DependencyInjector.getInstance(COFullSyncJobImpl::class.java) as COFullSyncJob

    override fun execute() {
        coFullSyncJob.execute()
    }
}
