/*
 * Runs and cancels the log request queue job; callers pass milliseconds.
 */
package com.lanberix.streamline.domain.usecase

interface LogRequestQueueTaskRunner {
    fun run(interval: Long)
    fun cancel()
}
