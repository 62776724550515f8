/*
 * Declares the single action that TicketsAcknowledgeJob delegates to when run.
 */
package com.lanberix.streamline.data.manager.job.task

@Deprecated(message = "adapter from core project")
interface TicketsAcknowledgeJobProvider {
    fun execute()
}
