/*
 * Schedulers pass run() an interval in milliseconds, and cancel() stops the work.
 */
package com.lanberix.streamline.domain.usecase

internal interface SendPositionsTaskRunner {
    fun run(interval: Long)
    fun cancel()
}
