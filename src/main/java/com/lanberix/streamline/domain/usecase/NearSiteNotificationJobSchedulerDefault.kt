/*
 * Starts the near-site notification runner with an interval read from the tracking_interval config
 * key, sending any exception to logger.toError instead of throwing.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import java.util.concurrent.TimeUnit

class NearSiteNotificationJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val nearSiteNotificationTaskRunner: NearSiteNotificationTaskRunner,
    private val logger: Logger,
) : NearSiteNotificationJobScheduler {

    private val KEY_SEND_POSITION_PERIOD = "tracking_interval"

    override fun execute() {
        try {
            val seconds = configProvider.getInt(KEY_SEND_POSITION_PERIOD, 60)
            // The unit is seconds, not minutes as in the other schedulers: the default 60 gives
            // 60,000 ms.
            val interval = TimeUnit.SECONDS.toMillis(seconds.toLong())

            nearSiteNotificationTaskRunner.run(interval)
        } catch (ex: Exception) {
            logger.toError(ex)
        }
    }
}
