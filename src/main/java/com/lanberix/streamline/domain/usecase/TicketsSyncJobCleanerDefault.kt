/*
 * Cancels the tickets-sync task runner on a newly started thread, so the caller does not block.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

internal class TicketsSyncJobCleanerDefault(
    private val ticketsSyncTaskRunner: TicketsSyncTaskRunner,
) : TicketsSyncJobCleaner {

    override fun cancel() {
        thread {
            ticketsSyncTaskRunner.cancel()
        }
    }
}
