/*
 * Gives the AutoSaveJobProvider interface the injector's AutoSaveJobImpl, passing execute straight
 * through.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.AutoSaveJobProvider
import com.lanberix.streamline.jobs.autosave.AutoSaveJob
import com.lanberix.streamline.jobs.autosave.AutoSaveJobImpl

internal class AutoSaveJobProviderAdapter: AutoSaveJobProvider {
    /**
     * Resolved once at construction, so every execute call reaches the same job.
     */
    private val autoSaveJob = DependencyInjector.getInstance(AutoSaveJobImpl::class.java) as AutoSaveJob

    override fun execute() {
        autoSaveJob.execute()
    }
}
