/*
 * A job with fixed identifiers that ignores its parameters and, when executed, runs the sync job
 * fetched from Koin on first use.
 */
package com.lanberix.streamline.data.job

import org.koin.core.KoinComponent

class ModelSyncJob : Job<JobParams?>, KoinComponent {

    private val customInstanceSyncJob by lazy { getKoin().get<CustomInstanceSyncJob>() }

    override var id: Int = 2
    override val groupId: Int = 2
    override var hash: Long = 2L

    override fun execute(params: JobParams?) {
        customInstanceSyncJob.execute()
    }
}
