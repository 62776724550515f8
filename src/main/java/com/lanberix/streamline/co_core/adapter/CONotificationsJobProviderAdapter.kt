/*
 * Gives the CONotificationsJobProvider interface the injector's CONotificationsJobImpl, passing
 * each execute call straight to it.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.CONotificationsJobProvider
import com.lanberix.streamline.jobs.conotifications.CONotificationsJob
import com.lanberix.streamline.jobs.conotifications.CONotificationsJobImpl

/**
 * <h3>Class: CONotificationsJobProviderAdapter</h3>
 */

internal class CONotificationsJobProviderAdapter: CONotificationsJobProvider {
    /**
     * Fetched from the injector once, at construction; later calls reuse this reference.
     */
    private val coNotificationsJob = DependencyInjector.getInstance(CONotificationsJobImpl::class.java) as CONotificationsJob

    override fun execute() {
        coNotificationsJob.execute()
    }
}
