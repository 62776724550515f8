/*
 * Declares the single action that TicketsSyncJob delegates to when run.
 */
package com.lanberix.streamline.data.manager.job.task

@Deprecated(message = "adapter from core project")
interface TicketsSyncJobProvider {
    fun execute()
}
