/*
 * Cancels the CO full-sync runner on a newly started thread, so the caller does not block on it.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class COFullSyncJobCleanerDefault(
    private val coFullSyncTaskRunner: COFullSyncTaskRunner
) : COFullSyncJobCleaner {

    override fun cancel() {
        thread {
            coFullSyncTaskRunner.cancel()
        }
    }
}
