/*
 * Suspending contract that syncs the records with the given ids, taking a model number and a
 * server string.
 */
package com.lanberix.streamline.domain.usecase

internal interface SyncRecordUseCase {
    suspend fun syncRecords(ids: List<Int>, model: Int, server: String)
}
