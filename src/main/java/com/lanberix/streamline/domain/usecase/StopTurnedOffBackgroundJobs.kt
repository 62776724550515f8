package com.lanberix.streamline.domain.usecase

import com.lanberix.streamline.domain.entity.Record

/**
 * Cancel background work for records that have been turned off.
 */
interface StopTurnedOffBackgroundJobs {
    /**
     * This suspends, so it must be called from a coroutine or another suspend function.
     */
    suspend fun stopAllIfStarted(turnedOffRecords: List<Record>)
}
