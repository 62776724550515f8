/*
 * Contract for cancelling the safety mode job; marked deprecated.
 */
package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface SafetyModeJobCleaner {
    fun cancel()
}
