/*
 * Adapts the near-site notification job to the NearSiteNotificationJobProvider interface. The job
 * is resolved through DependencyInjector when the adapter is constructed, and every execute call
 * is forwarded to that same instance.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.NearSiteNotificationJobProvider
import com.lanberix.streamline.jobs.nearsite.NearSiteNotificationJob
import com.lanberix.streamline.jobs.nearsite.NearSiteNotificationJobImpl

class NearSiteNotificationJobProviderAdapter: NearSiteNotificationJobProvider {
    private val nearSiteNotificationJob: NearSiteNotificationJob =
        DependencyInjector.getInstance(NearSiteNotificationJobImpl::class.java) as NearSiteNotificationJob

    override fun execute() {
        nearSiteNotificationJob.execute()
    }
}
