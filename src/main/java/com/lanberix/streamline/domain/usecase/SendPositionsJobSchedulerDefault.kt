/*
 * Reads the position-sending period in seconds from ConfigProvider, converts it to milliseconds
 * and passes it to the send-positions task runner. execute() catches any Exception from the lookup
 * or the runner and logs it, so the caller never sees a failure.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider

import java.util.concurrent.TimeUnit

internal class SendPositionsJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val sendPositionsTaskRunner: SendPositionsTaskRunner,
    private val logger: Logger,
) : SendPositionsJobScheduler {

    private val KEY_SEND_POSITION_PERIOD = "tracking_interval"

    override fun execute() {
        try {
            refreshSchedulerInterval()
        } catch (error: Exception) {
            logger.toError(error)
        }
    }

    private fun refreshSchedulerInterval() {
        val intervalInSeconds = configProvider.getInt(KEY_SEND_POSITION_PERIOD, 60)
        // With the default of 60 seconds, this gives 60000 ms.
        val syncInterval = TimeUnit.SECONDS.toMillis(intervalInSeconds.toLong())
        sendPositionsTaskRunner.run(interval = syncInterval)
    }
}
