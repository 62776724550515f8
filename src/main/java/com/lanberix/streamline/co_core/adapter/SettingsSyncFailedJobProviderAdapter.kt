/*
 * Lets callers of SettingsSyncFailedJobProvider run the SettingsSyncFailedJobImpl obtained from
 * DependencyInjector; execute forwards to it with no extra logic.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.data.manager.job.task.SettingsSyncFailedJobProvider
import com.lanberix.streamline.jobs.settings.SettingsSyncFailedJob
import com.lanberix.streamline.jobs.settings.SettingsSyncFailedJobImpl

class SettingsSyncFailedJobProviderAdapter : SettingsSyncFailedJobProvider {

    /**
     * Fetched during construction rather than on each execute, so every call on this adapter
     * reuses the same job object.
     */
    private val settingsSyncFailedJob: SettingsSyncFailedJob = DependencyInjector.getInstance(SettingsSyncFailedJobImpl::class.java)

    override fun execute() {
        settingsSyncFailedJob.execute()
    }
}
