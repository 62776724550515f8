/*
 * Reads a delay in minutes from ConfigProvider, then asks the settings-sync-failed runner to start
 * one delay from now and repeat at that same delay. execute() catches and logs any Exception, so
 * scheduling failures are never thrown to the caller.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider

import java.util.concurrent.TimeUnit

internal class SettingsSyncFailedJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val settingsSyncFailedTaskRunner: SettingsSyncFailedTaskRunner,
    private val logger: Logger,
): SettingsSyncFailedJobScheduler {

    private val KEY_START_SYNC = "settingStartSync"

    override fun execute() {
        try {
            refreshSchedulerInterval()
        } catch (error: Exception) {
            logger.toError(error)
        }
    }

    private fun refreshSchedulerInterval() {
        val intervalInMinutes = configProvider.getInt(KEY_START_SYNC, 1)
        val startSync = TimeUnit.MINUTES.toMillis(intervalInMinutes.toLong())
        // The same value serves as both the initial delay and the repeat period.
        val syncInterval = startSync
        // This is an absolute epoch-millisecond time: with the default of 1 minute, startAt is now
        // plus 60000 and the interval is 60000.
        val startAt = System.currentTimeMillis() + startSync
        settingsSyncFailedTaskRunner.run(startAt, syncInterval)
    }
}
