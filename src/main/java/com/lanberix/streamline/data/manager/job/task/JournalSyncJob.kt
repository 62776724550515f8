/*
 * Journal sync as a job: execute drops its params and calls JournalSyncJobProvider, resolved
 * lazily through Koin.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class JournalSyncJob : Job<JobParams?>, KoinComponent {
    /**
     * JournalSyncTaskRunnerDefault.cancel targets this job through the same 5, 5 pair of id and
     * groupId.
     */
    override var id: Int = 5
    override val groupId: Int = 5
    override var hash: Long = 5L

    private val journalSyncJobProvider: JournalSyncJobProvider by inject()

    override fun execute(params: JobParams?) {
        journalSyncJobProvider.execute()
    }
}
