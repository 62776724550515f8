/*
 * Reads the safety period in seconds from ConfigProvider, converts it to milliseconds and passes
 * it to the safety-mode task runner's run(). execute() wraps that whole step, so any Exception
 * from the config lookup or the runner is logged through Logger and never thrown to the caller.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider

import java.util.concurrent.TimeUnit

internal class SafetyModeJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val safetyModeTaskRunner: SafetyModeTaskRunner,
    private val logger: Logger
) : SafetyModeJobScheduler {

    private val SERVER_CONFIG_SAFETY_PERIOD = "safety_period"

    override fun execute() {
        try {
            refreshSchedulerInterval()
        } catch (error: Exception) {
            logger.toError(error)
        }
    }

    private fun refreshSchedulerInterval() {
        val intervalInSeconds = configProvider.getInt(SERVER_CONFIG_SAFETY_PERIOD, 120)
        // With the default of 120 seconds, this gives 120000 ms.
        val syncInterval = TimeUnit.SECONDS.toMillis(intervalInSeconds.toLong())
        safetyModeTaskRunner.run(syncInterval)
    }
}
