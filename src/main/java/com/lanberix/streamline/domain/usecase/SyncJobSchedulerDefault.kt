/*
 * Picks the sync interval in minutes, preferring the server config key and falling back to a local
 * key, then passes the interval in milliseconds to the sync task runner. execute() catches and
 * logs any Exception, so the caller never sees a failure. The runner gets only an interval here,
 * with no start time.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider

import java.util.concurrent.TimeUnit

internal class SyncJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val syncTaskRunner: SyncTaskRunner,
    private val logger: Logger,
) : SyncJobScheduler {

    private val KEY_SCHEDULER_UPDATE_INTERVAL_SERVER = "scheduler_update_interval"
    private val KEY_SCHEDULER_UPDATE_INTERVAL_LOCAL = "settingSchedulerTrackingInterval"

    override fun execute() {
        try {
            refreshSchedulerInterval()
        } catch (error: Exception) {
            logger.toError(error)
        }
    }

    private fun refreshSchedulerInterval() {
        val intervalInMinutes = getUpdateIntervalInMinutes()
        val syncInterval = TimeUnit.MINUTES.toMillis(intervalInMinutes.toLong())
        syncTaskRunner.run(interval = syncInterval)
    }

    /**
     * The server key defaults to -1, so a missing or non-positive server value both select the
     * local key.
     */
    private fun getUpdateIntervalInMinutes(): Int {
        var interval = configProvider.getInt(
            KEY_SCHEDULER_UPDATE_INTERVAL_SERVER,
            -1
        )
        // For example, a server value of 0 falls through to the local key; with that key's default
        // of 15, the result is 900000 ms.
        if (interval <= 0) {
            interval = configProvider.getInt(
                KEY_SCHEDULER_UPDATE_INTERVAL_LOCAL,
                15
            )
        }
        return interval
    }
}
