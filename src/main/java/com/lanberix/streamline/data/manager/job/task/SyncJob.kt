/*
 * Schedulable job that ignores its params and forwards execute to a SyncJobProvider, which Koin
 * resolves lazily on first access, so its binding must exist beforehand.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class SyncJob : Job<JobParams?>, KoinComponent {
    override var id: Int = 12
    override val groupId: Int = 12
    override var hash: Long = 12L

    private val syncJobProvider: SyncJobProvider by inject()

    override fun execute(params: JobParams?) {
        syncJobProvider.execute()
    }
}
