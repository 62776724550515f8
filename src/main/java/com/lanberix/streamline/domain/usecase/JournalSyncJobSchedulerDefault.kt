/*
 * Starts the journal sync runner only when a positive interval in minutes is configured, with no
 * local fallback setting. Any Exception from the config read or from the runner is logged rather
 * than rethrown.
 */
package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import java.util.concurrent.TimeUnit

class JournalSyncJobSchedulerDefault(
    private val configProvider: ConfigProvider,
    private val journalSyncTaskRunner: JournalSyncTaskRunner,
    private val logger: Logger
) : JournalSyncJobScheduler {

    private val KEY_JOURNAL_UPDATE_INTERVAL = "custom_record_journal_update_interval"

    override fun execute() {
        try {
            val interval = configProvider.getInt(key = KEY_JOURNAL_UPDATE_INTERVAL, defaultValue = -1)
            // A value of zero or less, including the -1 default, leaves the job unscheduled.
            if (interval <= 0) return
            // For example, a value of 10 minutes becomes 600000 ms.
            val intervalInMilli = TimeUnit.MINUTES.toMillis(interval.toLong())
            journalSyncTaskRunner.run(interval = intervalInMilli)
        } catch (e: Exception) {
            logger.toError(e)
        }
    }
}
