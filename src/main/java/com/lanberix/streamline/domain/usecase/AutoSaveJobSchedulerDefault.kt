/*
 * Starts the auto-save runner only when the auto-save setting is on, with the configured interval
 * converted from seconds to milliseconds. Any Exception from the config reads or from the runner
 * is caught and passed to the logger rather than rethrown.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import java.util.concurrent.TimeUnit

class AutoSaveJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val autoSaveTaskRunner: AutoSaveTaskRunner,
    private val logger: Logger
) : AutoSaveJobScheduler {

    private val KEY_SCHEDULER_AUTO_SAVE = "settingSchedulerAutoSave"
    private val KEY_SCHEDULER_AUTO_SAVE_INTERVAL = "settingSchedulerAutoSaveInterval"

    override fun execute() {
        try {
            // Returns without scheduling anything when auto-save is off.
            if (!configProvider.getBool(key = KEY_SCHEDULER_AUTO_SAVE)) return
            val autoSaveIntervalInSec =
                configProvider.getInt(key = KEY_SCHEDULER_AUTO_SAVE_INTERVAL)
            // This interval is in seconds, unlike the minute-based jobs: a setting of 30 becomes
            // 30000 ms.
            val autoSaveIntervalInMilli = TimeUnit.SECONDS.toMillis(autoSaveIntervalInSec.toLong())
            autoSaveTaskRunner.run(interval = autoSaveIntervalInMilli)
        } catch (e: Exception) {
            logger.toError(e)
        }
    }
}
