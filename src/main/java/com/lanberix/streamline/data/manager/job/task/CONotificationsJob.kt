/*
 * Job for notifications that takes no use of params and calls CONotificationsJobProvider, which
 * Koin injects lazily when execute first runs.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class CONotificationsJob : Job<JobParams?>, KoinComponent {
    /**
     * The id and groupId of 18 are the values that CONotificationsTaskRunnerDefault.cancel passes
     * to cancelIfStarted.
     */
    override var id: Int = 18
    override val groupId: Int = 18
    override var hash: Long = 18L

    private val coNotificationsJobProvider: CONotificationsJobProvider by inject()

    override fun execute(params: JobParams?) {
        coNotificationsJobProvider.execute()
    }
}
