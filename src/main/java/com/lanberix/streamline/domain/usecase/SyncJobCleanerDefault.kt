/*
 * Cancels the sync task runner on a newly started thread, so the caller does not block.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

internal class SyncJobCleanerDefault(
    private val syncTaskRunner: SyncTaskRunner,
) : SyncJobCleaner {

    override fun cancel() {
        thread {
            syncTaskRunner.cancel()
        }
    }
}
