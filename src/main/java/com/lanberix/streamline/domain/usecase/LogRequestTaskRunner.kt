/*
 * Runs and cancels the log request job; callers pass milliseconds.
 */
package com.lanberix.streamline.domain.usecase

interface LogRequestTaskRunner {
    fun run(interval: Long)
    fun cancel()
}
