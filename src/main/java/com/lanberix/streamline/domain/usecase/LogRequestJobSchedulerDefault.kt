/*
 * Reads the log request check period in minutes from config, defaulting to 60, converts it to
 * milliseconds and hands it to the task runner as its interval; exceptions thrown along the way go
 * to logger.toError instead of the caller.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import java.util.concurrent.TimeUnit

class LogRequestJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val logRequestTaskRunner: LogRequestTaskRunner,
    private val logger: Logger,
) : LogRequestJobScheduler {

    private val KEY_CHECK_LOG_REQUEST_PERIOD = "settingCheckLogRequestPeriod"

    override fun execute() {
        try {
            val checkPeriod = configProvider.getInt(KEY_CHECK_LOG_REQUEST_PERIOD, 60)
            // Example: the default 60 minutes gives 3,600,000 ms.
            val interval = TimeUnit.MINUTES.toMillis(checkPeriod.toLong())

            logRequestTaskRunner.run(interval)
        } catch (ex: Exception) {
            logger.toError(ex)
        }
    }
}
