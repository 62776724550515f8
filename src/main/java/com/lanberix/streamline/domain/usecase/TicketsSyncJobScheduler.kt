/*
 * Contract with one execute() entry point for scheduling the tickets-sync job.
 */
package com.lanberix.streamline.domain.usecase

interface TicketsSyncJobScheduler {
    fun execute()
}
