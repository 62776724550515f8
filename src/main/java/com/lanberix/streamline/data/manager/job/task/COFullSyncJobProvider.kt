/*
 * Full-sync work that COFullSyncJob calls into on each run.
 */
package com.lanberix.streamline.data.manager.job.task

@Deprecated(message = "adapter from core project")
interface COFullSyncJobProvider {
    fun execute()
}
