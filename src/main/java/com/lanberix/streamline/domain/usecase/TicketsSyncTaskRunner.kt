package com.lanberix.streamline.domain.usecase

internal interface TicketsSyncTaskRunner {
    /**
     * startAt is epoch milliseconds; interval is in milliseconds.
     */
    fun run(startAt: Long, interval: Long)
    fun cancel()
}
