/*
 * Cancels the restart media runner on a new thread, so cancel() returns without waiting.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class RestartMediaJobCleanerDefault(
    private val restartMediaTaskRunner: RestartMediaTaskRunner,
) : RestartMediaJobCleaner {

    override fun cancel() {
        thread {
            restartMediaTaskRunner.cancel()
        }
    }
}
