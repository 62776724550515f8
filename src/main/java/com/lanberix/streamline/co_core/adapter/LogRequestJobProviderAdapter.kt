/*
 * Adapts the log request job to the LogRequestJobProvider interface. The job instance is looked up
 * once when the adapter is created, and each execute call is handed straight to it.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.LogRequestJobProvider
import com.lanberix.streamline.jobs.logrequest.LogRequestJob
import com.lanberix.streamline.jobs.logrequest.LogRequestJobImpl

class LogRequestJobProviderAdapter: LogRequestJobProvider {
    private val logRequestJob: LogRequestJob =
        DependencyInjector.getInstance(LogRequestJobImpl::class.java) as LogRequestJob

    override fun execute() {
        logRequestJob.execute()
    }
}
