/*
 * Runs and cancels the near-site notification job; callers pass milliseconds.
 */
package com.lanberix.streamline.domain.usecase

interface NearSiteNotificationTaskRunner {
    fun run(interval: Long)
    fun cancel()
}
