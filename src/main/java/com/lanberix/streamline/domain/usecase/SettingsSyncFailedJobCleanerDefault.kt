/*
 * Cancels the settings-sync-failed task runner on a newly started thread; an exception thrown
 * there does not reach the caller.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

internal class SettingsSyncFailedJobCleanerDefault(
    private val settingsSyncFailedTaskRunner: SettingsSyncFailedTaskRunner
): SettingsSyncFailedJobCleaner {
    override fun cancel() {
        thread {
            settingsSyncFailedTaskRunner.cancel()
        }
    }
}
