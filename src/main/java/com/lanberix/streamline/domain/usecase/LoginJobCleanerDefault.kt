/*
 * Cancels the login runner on a new thread so cancel() returns without waiting.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class LoginJobCleanerDefault(
    private val loginTaskRunner: LoginTaskRunner,
) : LoginJobCleaner {

    override fun cancel() {
        thread {
            loginTaskRunner.cancel()
        }
    }
}
