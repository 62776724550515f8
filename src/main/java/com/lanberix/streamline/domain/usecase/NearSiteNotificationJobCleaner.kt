/*
 * Contract for cancelling the near-site notification job; marked deprecated.
 */
package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface NearSiteNotificationJobCleaner {
    fun cancel()
}
