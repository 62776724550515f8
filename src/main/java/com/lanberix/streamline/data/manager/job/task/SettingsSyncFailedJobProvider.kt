/*
 * Contract the settings-sync-failed job calls to do its actual work.
 */
package com.lanberix.streamline.data.manager.job.task

@Deprecated("adapter from core project")
interface SettingsSyncFailedJobProvider {
    fun execute()
}
