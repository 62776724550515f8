/*
 * Starts the resource sync runner with an interval in milliseconds, preferring
 * scheduler_update_interval and falling back to settingSchedulerTrackingInterval; exceptions
 * thrown while reading config or starting go to logger.toError rather than the caller.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import java.util.concurrent.TimeUnit

class ResourceSyncJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val resourceSyncTaskRunner: ResourceSyncTaskRunner,
    private val logger: Logger,
) : ResourceSyncJobScheduler {

    private val KEY_SCHEDULER_UPDATE_INTERVAL_SERVER = "scheduler_update_interval"
    private val KEY_SCHEDULER_UPDATE_INTERVAL_LOCAL = "settingSchedulerTrackingInterval"

    override fun execute() {
        try {
            val minutes = getUpdateIntervalInMinutes()
            val interval = TimeUnit.MINUTES.toMillis(minutes.toLong())

            resourceSyncTaskRunner.run(interval)
        } catch (ex: Exception) {
            logger.toError(ex)
        }
    }

    private fun getUpdateIntervalInMinutes(): Int {
        var interval = configProvider.getInt(KEY_SCHEDULER_UPDATE_INTERVAL_SERVER, -1)

        // The -1 default means unset; any value of 0 or less selects the local key, default 15, so
        // 15 minutes gives 900,000 ms.
        if (interval <= 0) {
            interval = configProvider.getInt(KEY_SCHEDULER_UPDATE_INTERVAL_LOCAL, 15)
        }

        return interval
    }
}
