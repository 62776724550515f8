/*
 * Starts a repeating new-version check task at a millisecond interval, or cancels it.
 */
package com.lanberix.streamline.domain.usecase

interface CheckNewVersionTaskRunner {
    fun run(interval: Long)
    fun cancel()
}
