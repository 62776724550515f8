/*
 * Schedulable job that ignores its params and forwards execute to a SafetyModeJobProvider, which
 * Koin resolves lazily on first access, so the binding must exist before it runs.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class SafetyModeJob : Job<JobParams?>, KoinComponent {
    override var id: Int = 10
    override val groupId: Int = 10
    override var hash: Long = 10L

    private val safetyModeJobProvider: SafetyModeJobProvider by inject()

    override fun execute(params: JobParams?) {
        safetyModeJobProvider.execute()
    }
}
