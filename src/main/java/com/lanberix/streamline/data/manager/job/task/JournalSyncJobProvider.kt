/*
 * Journal-sync work that JournalSyncJob runs on each execute.
 */
package com.lanberix.streamline.data.manager.job.task

@Deprecated(message = "adapter from core project")
interface JournalSyncJobProvider {
    fun execute()
}
