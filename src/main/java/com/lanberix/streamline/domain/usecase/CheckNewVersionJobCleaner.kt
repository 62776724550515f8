/*
 * Declares the single cancel operation for stopping the new-version check job.
 */
package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface CheckNewVersionJobCleaner {
    fun cancel()
}
