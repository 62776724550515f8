/*
 * Job for full sync: execute discards params and delegates to COFullSyncJobProvider, which Koin
 * resolves lazily.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class COFullSyncJob : Job<JobParams?>, KoinComponent {
    /**
     * Both values are 4; COFullSyncTaskRunnerDefault.cancel relies on the same pair to find this
     * job.
     */
    override var id: Int = 4
    override val groupId: Int = 4
    override var hash: Long = 4L

    /**
     * The provider is looked up through Koin on first access, so a missing binding fails at the
     * first execute rather than at construction.
     */
    private val coFullSyncJobProvider: COFullSyncJobProvider by inject()

    override fun execute(params: JobParams?) {
        coFullSyncJobProvider.execute()
    }
}
