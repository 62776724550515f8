/*
 * Cancels the resource sync runner on a new thread, so cancel() returns without waiting.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class ResourceSyncJobCleanerDefault(
    private val resourceSyncTaskRunner: ResourceSyncTaskRunner,
) : ResourceSyncJobCleaner {

    override fun cancel() {
        thread {
            resourceSyncTaskRunner.cancel()
        }
    }
}
