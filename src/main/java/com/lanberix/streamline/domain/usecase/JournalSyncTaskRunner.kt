/*
 * Starts a repeating journal sync task at a millisecond interval, or cancels it.
 */
package com.lanberix.streamline.domain.usecase

interface JournalSyncTaskRunner {
    fun run(interval: Long)
    fun cancel()
}
