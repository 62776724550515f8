package com.lanberix.streamline.domain.usecase

/**
 * Register background work responsible for scheduling device sync.
 */
interface SyncJobScheduler {
    /**
     * The default implementation logs failures instead of throwing them.
     */
    fun execute()
}
