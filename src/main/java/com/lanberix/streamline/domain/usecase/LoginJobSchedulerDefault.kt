/*
 * Schedules the login task to start a configured number of minutes from now, default 1; unlike the
 * interval-based schedulers here it passes an absolute start time, and logs exceptions instead of
 * throwing.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import java.util.concurrent.TimeUnit

class LoginJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val loginTaskRunner: LoginTaskRunner,
    private val logger: Logger,
) : LoginJobScheduler {

    private val KEY_START_SYNC = "settingStartSync"

    override fun execute() {
        try {
            val minutes = configProvider.getInt(KEY_START_SYNC, 1)
            // Epoch milliseconds: with 1 minute, the current time plus 60,000 ms.
            val startAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes.toLong())

            loginTaskRunner.run(startAt)
        } catch (ex: Exception) {
            logger.toError(ex)
        }
    }
}
