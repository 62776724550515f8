/*
 * Adapts SendPositionsJobProvider to the SendPositionsJobImpl resolved from DependencyInjector, so
 * callers of execute run that job without depending on its class.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.SendPositionsJobProvider
import com.lanberix.streamline.jobs.send.SendPositionsJob
import com.lanberix.streamline.jobs.send.SendPositionsJobImpl

class SendPositionsJobProviderAdapter : SendPositionsJobProvider {

    /**
     * Resolved once per adapter instance, at construction.
     */
    private val syncJob: SendPositionsJob =
        DependencyInjector.getInstance(SendPositionsJobImpl::class.java)

    override fun execute() {
        syncJob.execute()
    }
}
