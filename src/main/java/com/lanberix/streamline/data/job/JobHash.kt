/*
 * Hash constants per job kind; JobManagerDefault skips scheduling when an unfinished stored job
 * has an equal hash, and cancels and replaces it when the hashes differ.
 */
package com.lanberix.streamline.data.job

object JobHash {
    const val Js = -1L
    const val LoginJob = 1L
    const val ModelSync = 2L
    const val CheckNewVersion = 3L
    const val COFullSyncJob = 4L
    const val JournalSyncJob = 5L
    const val LogRequestQueueJob = 6L
    const val LogRequestJob = 7L
    const val NearSiteNotificationJob = 8L
    const val RestartMediaJob = 9L
    const val SafetyModeJob = 10L
    const val AutoSaveJob = 11L
    const val SyncJob = 12L
    const val SendPositionsJob = 13L
    const val SettingsSyncFailedJob = 14L
    const val ResourceSyncJob = 15L
    const val TicketsAcknowledgeJob = 16L
    const val TicketsSyncJob = 17L
    const val CONotifications = 18L
    const val ClearMapCaches = 20L

    /**
     * JobId pairs 19 with RestartDownloads as well, while JobGroup uses 19 for Tx.
     */
    const val RestartDownloads = 19L
}
