/*
 * Gives the data-layer CustomInstanceSyncJob interface the injector's CustomInstanceSyncJobImpl,
 * passing execute straight through.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.job.CustomInstanceSyncJob
import com.lanberix.streamline.jobs.cisync.CustomInstanceSyncJobImpl

internal class CustomInstanceSyncJobAdapterDefault: CustomInstanceSyncJob {
    /**
     * Both job interfaces share a simple name, so the jobs one is written out in full.
     */
    private val customInstanceSyncJob = DependencyInjector.getInstance(CustomInstanceSyncJobImpl::class.java) as com.lanberix.streamline.jobs.cisync.CustomInstanceSyncJob

    override fun execute() {
        customInstanceSyncJob.execute()
    }
}
