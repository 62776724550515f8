/*
 * Cancels the auto-save runner on a newly started thread, so the caller does not block on it.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class AutoSaveJobCleanerDefault(
    private val autoSaveTaskRunner: AutoSaveTaskRunner
) : AutoSaveJobCleaner {

    override fun cancel() {
        thread {
            autoSaveTaskRunner.cancel()
        }
    }
}
