/*
 * Cancels the log request queue runner on a new thread, so cancel() returns without waiting.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class LogRequestQueueJobCleanerDefault(
    private val logRequestQueueTaskRunner: LogRequestQueueTaskRunner,
) : LogRequestQueueJobCleaner {

    override fun cancel() {
        thread {
            logRequestQueueTaskRunner.cancel()
        }
    }
}
