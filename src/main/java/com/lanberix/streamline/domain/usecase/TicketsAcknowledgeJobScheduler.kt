/*
 * Contract with one execute() entry point for scheduling the tickets-acknowledge job.
 */
package com.lanberix.streamline.domain.usecase

interface TicketsAcknowledgeJobScheduler {
    fun execute()
}
