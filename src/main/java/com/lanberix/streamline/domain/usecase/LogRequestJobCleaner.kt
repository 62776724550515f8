package com.lanberix.streamline.domain.usecase

/**
 * Exposes a single cancel call and is marked deprecated.
 */
@Deprecated("union with Scheduler after refactor")
interface LogRequestJobCleaner {
    fun cancel()
}
