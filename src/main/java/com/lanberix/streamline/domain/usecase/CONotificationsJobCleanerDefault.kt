/*
 * Cancels the CO notifications runner on a newly started thread, so cancel returns without waiting
 * for it.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class CONotificationsJobCleanerDefault(
    private val coNotificationsTaskRunner: CONotificationsTaskRunner
) : CONotificationsJobCleaner {

    override fun cancel() {
        thread {
            coNotificationsTaskRunner.cancel()
        }
    }
}
