/*
 * Wraps the restart media job in the RestartMediaJobProvider interface. A single job instance is
 * resolved at construction, and each execute call delegates to it.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.RestartMediaJobProvider
import com.lanberix.streamline.jobs.media.RestartMediaJob
import com.lanberix.streamline.jobs.media.RestartMediaJobImpl

class RestartMediaJobProviderAdapter: RestartMediaJobProvider {
    private val restartMediaJob: RestartMediaJob =
        DependencyInjector.getInstance(RestartMediaJobImpl::class.java) as RestartMediaJob

    override fun execute() {
        restartMediaJob.execute()
    }
}
