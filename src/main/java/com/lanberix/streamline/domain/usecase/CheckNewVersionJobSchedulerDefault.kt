/*
 * Starts the new-version check runner at an interval in minutes resolved by
 * getUpdateIntervalInMinutes. That interval is converted to milliseconds before the runner sees
 * it. Any Exception from the config reads or from the runner is logged rather than rethrown.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import java.util.concurrent.TimeUnit

class CheckNewVersionJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val checkNewVersionTaskRunner: CheckNewVersionTaskRunner,
    private val logger: Logger
) : CheckNewVersionJobScheduler {

    private val KEY_SCHEDULER_UPDATE_INTERVAL_SERVER = "scheduler_update_interval"
    private val KEY_SCHEDULER_UPDATE_INTERVAL_LOCAL = "settingSchedulerTrackingInterval"

    override fun execute() {
        try {
            val interval = getUpdateIntervalInMinutes()
            // For example, the 15-minute local default becomes 900000 ms.
            val intervalInMilli = TimeUnit.MINUTES.toMillis(interval.toLong())
            checkNewVersionTaskRunner.run(interval = intervalInMilli)
        } catch (e: Exception) {
            logger.toError(e)
        }
    }

    /**
     * Prefers the server interval. A value of zero or less, including the -1 default, falls back
     * to the local setting, which itself defaults to 15.
     */
    private fun getUpdateIntervalInMinutes() : Int {
        val interval = configProvider.getInt(KEY_SCHEDULER_UPDATE_INTERVAL_SERVER, -1)
        if (interval > 0) return interval
        return configProvider.getInt(KEY_SCHEDULER_UPDATE_INTERVAL_LOCAL, 15)
    }
}
