/*
 * Starts the log request queue runner with a fixed 15-minute interval, 900,000 ms, read from no
 * config; exceptions thrown while starting go to logger.toError instead of the caller.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import java.util.concurrent.TimeUnit

class LogRequestQueueJobSchedulerDefault(
    private val logRequestQueueTaskRunner: LogRequestQueueTaskRunner,
    private val logger: Logger,
) : LogRequestQueueJobScheduler {

    override fun execute() {
        try {
            val interval = TimeUnit.MINUTES.toMillis(15)

            logRequestQueueTaskRunner.run(interval)
        } catch (ex: Exception) {
            logger.toError(ex)
        }
    }
}
