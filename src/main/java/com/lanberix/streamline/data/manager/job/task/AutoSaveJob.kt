/*
 * Wraps the auto-save work as a JobManager job whose execute ignores its params and forwards to
 * the Koin-bound AutoSaveJobProvider.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class AutoSaveJob : Job<JobParams?>, KoinComponent {
    /**
     * Id and groupId, both 11, must match the pair that AutoSaveTaskRunnerDefault.cancel passes to
     * cancelIfStarted.
     */
    override var id: Int = 11
    override val groupId: Int = 11
    override var hash: Long = 11L

    private val autoSaveJobProvider: AutoSaveJobProvider by inject()

    override fun execute(params: JobParams?) {
        autoSaveJobProvider.execute()
    }
}
