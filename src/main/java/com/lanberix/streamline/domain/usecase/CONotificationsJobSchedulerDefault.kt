/*
 * Starts the CO notifications runner with an interval in minutes, taken from the server value or,
 * failing that, from the local setting. The first run is set one full interval from now rather
 * than immediately. Any Exception is logged rather than rethrown.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import java.util.concurrent.TimeUnit

class CONotificationsJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val coNotificationsTaskRunner: CONotificationsTaskRunner,
    private val logger: Logger
) : CONotificationsJobScheduler {

    companion object {
        private const val KEY_NOTIFICATIONS_UPDATE_INTERVAL_SERVER = "notifications_update_interval"
        private const val KEY_NOTIFICATIONS_UPDATE_INTERVAL_LOCAL = "settingNotificationsUpdateInterval"
    }

    override fun execute() {
        try {
            // A server value of zero or less, including the -1 default, falls back to the local
            // setting, which defaults to 15 minutes.
            val interval = configProvider.getInt(KEY_NOTIFICATIONS_UPDATE_INTERVAL_SERVER, -1).let {
                if (it > 0) it else configProvider.getInt(KEY_NOTIFICATIONS_UPDATE_INTERVAL_LOCAL, 15)
            }
            val coIntervalInMilli = TimeUnit.MINUTES.toMillis(interval.toLong())
            // startAt is an absolute wall-clock time: with 15 minutes, the first run is the
            // current time plus 900000 ms.
            coNotificationsTaskRunner.run(
                startAt = System.currentTimeMillis() + coIntervalInMilli,
                interval = coIntervalInMilli
            )
        } catch (e: Exception) {
            logger.toError(e)
        }
    }
}
