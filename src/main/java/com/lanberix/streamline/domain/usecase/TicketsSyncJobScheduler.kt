package com.lanberix.streamline.domain.usecase

internal interface TicketsSyncJobScheduler {
    /**
     * Schedules ticket sync; failures are logged, not thrown.
     */
    fun execute()
}
