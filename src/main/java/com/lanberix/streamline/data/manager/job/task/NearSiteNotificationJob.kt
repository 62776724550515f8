/*
 * Defines a job numbered 8 for id, group and hash. Its execute ignores the parameters and
 * delegates to a NearSiteNotificationJobProvider that Koin injects lazily.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class NearSiteNotificationJob : Job<JobParams?>, KoinComponent {
    override var id = 8
    override val groupId: Int = 8
    override var hash: Long = 8

    private val nearSiteNotificationJobProvider: NearSiteNotificationJobProvider by inject()

    override fun execute(params: JobParams?) {
        nearSiteNotificationJobProvider.execute()
    }
}
