/*
 * Contract for cancelling the resource sync job; marked deprecated.
 */
package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface ResourceSyncJobCleaner {
    fun cancel()
}
