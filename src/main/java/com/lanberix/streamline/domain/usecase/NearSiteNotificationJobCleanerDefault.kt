/*
 * Cancels the near-site notification runner on a new thread, so cancel() returns without waiting
 * for it.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class NearSiteNotificationJobCleanerDefault(
    private val nearSiteNotificationTaskRunner: NearSiteNotificationTaskRunner,
) : NearSiteNotificationJobCleaner {

    override fun cancel() {
        thread {
            nearSiteNotificationTaskRunner.cancel()
        }
    }
}
