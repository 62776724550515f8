/*
 * Schedulers pass run() an interval in milliseconds, and cancel() stops the work.
 */
package com.lanberix.streamline.domain.usecase

internal interface SafetyModeTaskRunner {
    fun run(interval: Long)
    fun cancel()
}
