/*
 * Starts the restart media runner with a fixed one-minute interval, 60,000 ms, read from no
 * config; any exception while starting goes to logger.toError, not the caller.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import java.util.concurrent.TimeUnit

class RestartMediaJobSchedulerDefault(
    private val restartMediaTaskRunner: RestartMediaTaskRunner,
    private val logger: Logger,
) : RestartMediaJobScheduler {

    override fun execute() {
        try {
            val interval = TimeUnit.MINUTES.toMillis(1)
            restartMediaTaskRunner.run(interval)
        } catch (ex: Exception) {
            logger.toError(ex)
        }
    }
}
