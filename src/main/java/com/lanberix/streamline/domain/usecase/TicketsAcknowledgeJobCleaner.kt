/*
 * Single-method contract for cancelling the tickets-acknowledge background job.
 */
package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface TicketsAcknowledgeJobCleaner {
    fun cancel()
}
