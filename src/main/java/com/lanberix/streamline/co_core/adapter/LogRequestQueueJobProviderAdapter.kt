/*
 * Runs the log request queue job on behalf of the LogRequestQueueJobProvider interface. The job
 * comes from DependencyInjector when the adapter is constructed, is kept for the adapter's
 * lifetime, and execute delegates to it.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.LogRequestQueueJobProvider
import com.lanberix.streamline.jobs.lrqueue.LogRequestQueueJob
import com.lanberix.streamline.jobs.lrqueue.LogRequestQueueJobImpl

class LogRequestQueueJobProviderAdapter: LogRequestQueueJobProvider {
    private val logRequestQueueJob: LogRequestQueueJob =
        DependencyInjector.getInstance(LogRequestQueueJobImpl::class.java) as LogRequestQueueJob

    override fun execute() {
        logRequestQueueJob.execute()
    }
}
