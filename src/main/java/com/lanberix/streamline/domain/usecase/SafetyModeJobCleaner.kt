package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface SafetyModeJobCleaner {
    /**
     * Has the same cancel-only contract as the other job cleaners in this package.
     */
    fun cancel()
}
