/*
 * Declares storage for a reliability flag kept per server on a link between a record (modelId,
 * recordId) and a related item (relatedItemId, relatedModelId). The suspend methods do the work,
 * and each blocking variant wraps one of them in runBlocking.
 */
package com.lanberix.streamline.domain.repository

import kotlinx.coroutines.runBlocking

interface RelatedAttrsRepository {

    /** làm relateditem(modelId,recordId) ảnh hưởng đến relatedItemId(relatedModelId) */
    suspend fun createOrUpdate(
        server: String,
        modelId: Int,
        recordId: Int,
        relatedItemId: Long,
        relatedModelId: Int,
        isReliable: Boolean
    )

    /**
     * Keyed only by server and related model, with no record or item ids.
     */
    suspend fun makeUnreliable(server: String, relatedModelId: Int)

    suspend fun isReliable(
        server: String,
        modelId: Int,
        recordId: Int,
        relatedItemId: Long,
        relatedModelId: Int
    ): Boolean

    /** blocking */
    fun isReliableBlocking(
        server: String,
        modelId: Int,
        recordId: Int,
        relatedItemId: Long,
        relatedModelId: Int
    ): Boolean = runBlocking { isReliable(server, modelId, recordId, relatedItemId, relatedModelId) }

    /**
     * Like the other blocking variants, this holds the calling thread until the suspend call
     * finishes.
     */
    fun makeUnreliableBlocking(server: String, relatedModelId: Int) =
        runBlocking { makeUnreliable(server, relatedModelId) }

    fun createOrUpdateBlocking(
        server: String,
        modelId: Int,
        recordId: Int,
        relatedItemId: Long,
        relatedModelId: Int,
        isReliable: Boolean
    ) = runBlocking { createOrUpdate(server, modelId, recordId, relatedItemId, relatedModelId, isReliable) }
}
