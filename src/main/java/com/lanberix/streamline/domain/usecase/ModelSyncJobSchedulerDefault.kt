/*
 * Starts the model sync runner with an interval taken from config in minutes and converted to
 * milliseconds: the custom record interval when it is positive, otherwise the local CO interval
 * with default 5. Exceptions thrown while reading config or starting the runner go to
 * logger.toError instead of the caller.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import java.util.concurrent.TimeUnit

class ModelSyncJobSchedulerDefault(
    private val modelSyncTaskRunner: ModelSyncTaskRunner,
    private val configProvider: ConfigProvider,
    private val logger: Logger,
) : ModelSyncJobScheduler {

    companion object {
        private const val KEY_CO_FULL_SYNC_INTERVAL_LOCAL = "settingCOUpdateInterval"
        private const val KEY_CUSTOM_RECORD_UPDATE_INTERVAL = "custom_record_update_interval"
    }

    override fun execute() {
        try {
            val minutes = getCustomInstancesSyncIntervalInMinutes()
            val interval = TimeUnit.MINUTES.toMillis(minutes.toLong())

            modelSyncTaskRunner.run(interval)
        } catch (ex: Exception) {
            logger.toError(ex)
        }
    }

    private fun getCustomInstancesSyncIntervalInMinutes(): Int {
        // The -1 default marks the key as unset; 0 or any negative value also falls through, so 0
        // gives 5 minutes, 300,000 ms, unless the local key holds another value.
        var minutes = configProvider.getInt(KEY_CUSTOM_RECORD_UPDATE_INTERVAL, -1)
        if (minutes <= 0) {
            // fallback to the local CO update interval setting
            minutes = configProvider.getInt(KEY_CO_FULL_SYNC_INTERVAL_LOCAL, 5)
        }
        return minutes
    }
}
