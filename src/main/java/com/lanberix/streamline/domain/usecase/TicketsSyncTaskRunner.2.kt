package com.lanberix.streamline.domain.usecase

/**
 * Contract for starting and stopping a recurring tickets sync.
 */
interface TicketsSyncTaskRunner {
    fun run(startAt: Long, interval: Long)
    fun cancel()
}
