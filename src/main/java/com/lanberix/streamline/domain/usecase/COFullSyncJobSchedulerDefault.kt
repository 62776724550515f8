/*
 * Starts the CO full-sync runner at an interval in minutes, taken from the server value when it is
 * usable and otherwise from the local setting. Any Exception from the config reads or from the
 * runner is logged rather than rethrown.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import java.util.concurrent.TimeUnit

class COFullSyncJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val coFullSyncTaskRunner: COFullSyncTaskRunner,
    private val logger: Logger
): COFullSyncJobScheduler {

    companion object {
        private const val KEY_CO_FULL_SYNC_INTERVAL_SERVER = "co_update_interval"
        private const val KEY_CO_FULL_SYNC_INTERVAL_LOCAL = "settingCOUpdateInterval"
    }

    override fun execute() {
        try {
            // A server value of zero or less, including the -1 default, selects the local setting,
            // which itself defaults to 5 minutes.
            val interval = configProvider.getInt(KEY_CO_FULL_SYNC_INTERVAL_SERVER, -1).let {
                if (it > 0) it else configProvider.getInt(KEY_CO_FULL_SYNC_INTERVAL_LOCAL, 5)
            }

            // For example, the 5-minute default becomes 300000 ms.
            val coIntervalInMilli = TimeUnit.MINUTES.toMillis(interval.toLong())
            coFullSyncTaskRunner.run(coIntervalInMilli)
        } catch (e: Exception) {
            logger.toError(e)
        }
    }
}
