/*
 * Contract for cancelling the log request queue job; marked deprecated.
 */
package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface LogRequestQueueJobCleaner {
    fun cancel()
}
