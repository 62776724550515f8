/*
 * Adapts the safety mode job to the SafetyModeJobProvider interface. The job is resolved through
 * DependencyInjector when the adapter is built, and execute runs it.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.SafetyModeJobProvider
import com.lanberix.streamline.jobs.safety.SafetyModeJob
import com.lanberix.streamline.jobs.safety.SafetyModeJobImpl

class SafetyModeJobProviderAdapter: SafetyModeJobProvider {
    private val safetyModeJob: SafetyModeJob =
        DependencyInjector.getInstance(SafetyModeJobImpl::class.java) as SafetyModeJob

    override fun execute() {
        safetyModeJob.execute()
    }
}
