/*
 * Contract for cancelling the restart media job; marked deprecated.
 */
package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface RestartMediaJobCleaner {
    fun cancel()
}
