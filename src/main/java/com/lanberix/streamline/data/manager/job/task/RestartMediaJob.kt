/*
 * Schedulable job that ignores its params and forwards execute to a RestartMediaJobProvider, which
 * Koin resolves lazily on first access, so the binding must exist before it runs.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class RestartMediaJob : Job<JobParams?>, KoinComponent {
    override var id: Int = 9
    override val groupId: Int = 9
    override var hash: Long = 9L

    private val restartMediaJobProvider: RestartMediaJobProvider by inject()

    override fun execute(params: JobParams?) {
        restartMediaJobProvider.execute()
    }
}
