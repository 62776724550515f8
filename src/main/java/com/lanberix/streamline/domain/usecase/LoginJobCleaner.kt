/*
 * Contract for cancelling the login job; marked deprecated.
 */
package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface LoginJobCleaner {
    fun cancel()
}
