/*
 * Starts a repeating CO notifications task from an absolute epoch-millisecond start time, or
 * cancels it.
 */
package com.lanberix.streamline.domain.usecase

interface CONotificationsTaskRunner {
    fun run(startAt: Long, interval: Long)
    fun cancel()
}
