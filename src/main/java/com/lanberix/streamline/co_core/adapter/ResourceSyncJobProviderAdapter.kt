/*
 * Lets the job layer start the resource sync job through ResourceSyncJobProvider. The job is
 * fetched from DependencyInjector once, when the adapter is built, and execute runs it.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.ResourceSyncJobProvider
import com.lanberix.streamline.jobs.resource.ResourceSyncJob
import com.lanberix.streamline.jobs.resource.ResourceSyncJobImpl

class ResourceSyncJobProviderAdapter: ResourceSyncJobProvider {
    private val resourceSyncJob: ResourceSyncJob =
        DependencyInjector.getInstance(ResourceSyncJobImpl::class.java) as ResourceSyncJob

    override fun execute() {
        resourceSyncJob.execute()
    }
}
