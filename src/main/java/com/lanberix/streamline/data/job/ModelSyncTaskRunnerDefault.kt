/*
 * Enqueues the model sync job at the given interval unless job storage already reports an entry
 * for 2, 2.
 */
package com.lanberix.streamline.data.job

import com.lanberix.streamline.domain.usecase.ModelSyncTaskRunner

class ModelSyncTaskRunnerDefault(
    private val jobManager: JobManager,
    private val jobsStorage: JobsStorage
) : ModelSyncTaskRunner {

    /**
     * Synchronized so two concurrent calls cannot both pass the check before either enqueues.
     */
    @Synchronized
    override fun run(interval: Long) {
        if (jobsStorage.contains(2, 2)) return
        val job = ModelSyncJob()
        jobManager.enqueue(job, interval = interval)
    }
}
