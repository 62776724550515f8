/*
 * Cancels the new-version check runner on a newly started thread, so the caller does not block on
 * it.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class CheckNewVersionJobCleanerDefault(
    private val checkNewVersionTaskRunner: CheckNewVersionTaskRunner
) : CheckNewVersionJobCleaner {

    override fun cancel() {
        thread {
            checkNewVersionTaskRunner.cancel()
        }
    }
}
