/*
 * Chooses an interval in minutes, taking the server key first and falling back to the local key.
 * It then asks the tickets-acknowledge runner to start one interval from now and repeat at that
 * interval. execute() catches and logs any Exception from the lookups or the runner, so the caller
 * is never interrupted. The server and local keys are the same ones the sync scheduler reads, so a
 * single config change moves both schedules.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider

import java.util.concurrent.TimeUnit

internal class TicketsAcknowledgeJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val ticketsAcknowledgeTaskRunner: TicketsAcknowledgeTaskRunner,
    private val logger: Logger,
) : TicketsAcknowledgeJobScheduler {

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
        // The first run is one full interval from now; with the local default of 15 minutes, that
        // is now plus 900000 ms.
        val startAt = System.currentTimeMillis() + syncInterval
        ticketsAcknowledgeTaskRunner.run(startAt, syncInterval)
    }

    private fun getUpdateIntervalInMinutes(): Int {
        // The -1 default makes an absent server value count as non-positive, so it triggers the
        // fallback below.
        var interval = configProvider.getInt(
            KEY_SCHEDULER_UPDATE_INTERVAL_SERVER,
            -1
        )
        // Zero or negative server values are rejected in favour of the local setting.
        if (interval <= 0) {
            interval = configProvider.getInt(
                KEY_SCHEDULER_UPDATE_INTERVAL_LOCAL,
                15
            )
        }
        return interval
    }
}
