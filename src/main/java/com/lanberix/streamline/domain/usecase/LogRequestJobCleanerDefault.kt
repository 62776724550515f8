/*
 * Cancels the log request runner on a fresh thread, so the caller never waits for it.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class LogRequestJobCleanerDefault(
    private val logRequestTaskRunner: LogRequestTaskRunner,
) : LogRequestJobCleaner {

    override fun cancel() {
        thread {
            logRequestTaskRunner.cancel()
        }
    }
}
