/*
 * Defines a job numbered 15 for id, group and hash. Its execute ignores the parameters and hands
 * the work to a ResourceSyncJobProvider that Koin injects lazily.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class ResourceSyncJob : Job<JobParams?>, KoinComponent {
    override var id = 15
    override val groupId: Int = 15
    override var hash: Long = 15

    private val resourceSyncJobProvider: ResourceSyncJobProvider by inject()

    override fun execute(params: JobParams?) {
        resourceSyncJobProvider.execute()
    }
}
