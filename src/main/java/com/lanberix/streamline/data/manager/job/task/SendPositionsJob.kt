/*
 * Schedulable job that ignores its params and forwards execute to a SendPositionsJobProvider,
 * which Koin resolves lazily on first access, so the binding must be registered before the job
 * runs.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class SendPositionsJob : Job<JobParams?>, KoinComponent {
    override var id: Int = 13
    override val groupId: Int = 13
    override var hash: Long = 13L

    private val sendPositionsJobProvider: SendPositionsJobProvider by inject()

    override fun execute(params: JobParams?) {
        sendPositionsJobProvider.execute()
    }
}
