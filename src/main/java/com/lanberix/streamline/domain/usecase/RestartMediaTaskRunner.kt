/*
 * Runs and cancels the restart media job; callers pass milliseconds.
 */
package com.lanberix.streamline.domain.usecase

interface RestartMediaTaskRunner {
    fun run(interval: Long)
    fun cancel()
}
