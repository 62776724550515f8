/*
 * Runs the new-version check as a job: execute ignores params and delegates to the
 * CheckNewVersionJobProvider supplied by Koin on first use.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class CheckNewVersionJob : Job<JobParams?>, KoinComponent {
    /**
     * Id and groupId of 3 must match the pair that CheckNewVersionTaskRunnerDefault.cancel passes.
     */
    override var id: Int = 3
    override val groupId: Int = 3
    override var hash: Long = 3L

    private val checkNewVersionJobProvider: CheckNewVersionJobProvider by inject()

    override fun execute(params: JobParams?) {
        checkNewVersionJobProvider.execute()
    }
}
