/*
 * Contract with one execute() entry point for scheduling the settings-sync-failed job.
 */
package com.lanberix.streamline.domain.usecase

interface SettingsSyncFailedJobScheduler {
    fun execute()
}
