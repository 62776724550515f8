package com.lanberix.streamline.domain.usecase

internal interface TicketsAcknowledgeJobScheduler {
    /**
     * Schedules ticket acknowledgement; failures are logged, not thrown.
     */
    fun execute()
}
