/*
 * Cancels the safety-mode task runner on a newly started thread, so cancel() returns without
 * waiting for it to finish.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

internal class SafetyModeJobCleanerDefault(
    private val safetyModeTaskRunner: SafetyModeTaskRunner
) : SafetyModeJobCleaner {
    override fun cancel() {
        thread {
            safetyModeTaskRunner.cancel()
        }
    }
}
