/*
 * Forwards SyncJobProvider.execute to the SyncJobImpl that DependencyInjector supplies when the
 * adapter is created, with each call reusing that one instance.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.SyncJobProvider
import com.lanberix.streamline.jobs.sync.SyncJob
import com.lanberix.streamline.jobs.sync.SyncJobImpl

class SyncJobProviderAdapter : SyncJobProvider {

    private val syncJob: SyncJob = DependencyInjector.getInstance(SyncJobImpl::class.java)

    override fun execute() {
        syncJob.execute()
    }
}
