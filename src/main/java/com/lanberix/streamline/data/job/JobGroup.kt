/*
 * Group numbers for jobs; JobManagerDefault tags each request with its group as a string, so
 * cancelGroup cancels every request carrying that tag, whatever the job id.
 */
package com.lanberix.streamline.data.job

object JobGroup {
    /**
     * Negative, unlike the other groups, which run from 1 to 20.
     */
    const val Js = -1

    const val LoginJob = 1
    const val ModelSync = 2
    const val CheckNewVersion = 3
    const val COFullSyncJob = 4
    const val JournalSyncJob = 5
    const val LogRequestQueueJob = 6
    const val LogRequestJob = 7
    const val NearSiteNotificationJob = 8
    const val RestartMediaJob = 9
    const val SafetyModeJob = 10
    const val AutoSaveJob = 11
    const val SyncJob = 12
    const val SendPositionsJob = 13
    const val SettingsSyncFailedJob = 14
    const val ResourceSyncJob = 15
    const val TicketsAcknowledgeJob = 16
    const val TicketsSyncJob = 17
    const val CONotifications = 18
    const val Tx = 19
    const val ClearMapCaches = 20
}
