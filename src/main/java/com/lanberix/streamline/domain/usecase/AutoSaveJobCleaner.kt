/*
 * Declares the single cancel operation for stopping the auto-save job.
 */
package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface AutoSaveJobCleaner {
    fun cancel()
}
