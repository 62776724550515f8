package com.lanberix.streamline.domain.usecase

/**
 * Cancels the work that LogRequestJobScheduler starts on the same LogRequestTaskRunner.
 */
interface LogRequestJobCleaner {
    fun cancel()
}
