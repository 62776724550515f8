/*
 * Schedulable job that ignores its params and forwards execute to a SettingsSyncFailedJobProvider,
 * which Koin resolves lazily on first access, so the binding must be registered before the job
 * runs.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class SettingsSyncFailedJob : Job<JobParams?>, KoinComponent {
    override var id: Int = 14
    override val groupId: Int = 14
    override var hash: Long = 14L

    private val settingsSyncFailedJobProvider: SettingsSyncFailedJobProvider by inject()

    override fun execute(params: JobParams?) {
        settingsSyncFailedJobProvider.execute()
    }
}
