/*
 * Gives the CheckNewVersionJobProvider interface the injector's CheckNewVersionJobImpl, passing
 * each execute call straight through.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.CheckNewVersionJobProvider
import com.lanberix.streamline.jobs.version.CheckNewVersionJob
import com.lanberix.streamline.jobs.version.CheckNewVersionJobImpl

/**
 * <h3>Class: CheckNewVersionJobProviderAdapter</h3>
 */

internal class CheckNewVersionJobProviderAdapter: CheckNewVersionJobProvider {
    /**
     * Fetched from the injector once, at construction; later calls reuse this reference.
     */
    private val checkNewVersionJob = DependencyInjector.getInstance(CheckNewVersionJobImpl::class.java) as CheckNewVersionJob

    override fun execute() {
        checkNewVersionJob.execute()
    }
}
