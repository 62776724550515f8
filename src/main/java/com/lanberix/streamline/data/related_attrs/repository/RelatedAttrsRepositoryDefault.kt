/*
 * Answers and records whether a related item is reliable by passing each call to the DAO of the
 * provider's current database. When the provider returns no database, reads answer false and
 * writes are skipped silently.
 */
package com.lanberix.streamline.data.related_attrs.repository

import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.data.related_attrs.db.RelatedAttrsDao
import com.lanberix.streamline.data.related_attrs.db.RelatedAttrsEntity
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.repository.RelatedAttrsRepository

class RelatedAttrsRepositoryDefault(
    private val logger: Logger,
    private val databaseProvider: DatabaseProvider
): RelatedAttrsRepository {

    override suspend fun isReliable(
        server: String,
        modelId: Int,
        recordId: Int,
        relatedItemId: Long,
        relatedModelId: Int
    ): Boolean {
        // A missing row and a missing database both yield false, so unknown items count as
        // unreliable.
        return getDao()?.isReliable(server, modelId, recordId, relatedItemId, relatedModelId) ?: false
    }

    override suspend fun createOrUpdate(
        server: String,
        modelId: Int,
        recordId: Int,
        relatedItemId: Long,
        relatedModelId: Int,
        isReliable: Boolean
    ) {
        logger.toTrace("CreateOrUpdate related item reliable: $server $modelId $recordId $relatedItemId $relatedModelId $isReliable")
        // REPLACE overwrites any row with the same five-part key, so repeated calls leave one row.
        getDao()?.insertOrReplace(RelatedAttrsEntity(server, modelId, recordId,relatedItemId,relatedModelId, isReliable))
    }

    override suspend fun makeUnreliable(server: String, relatedModelId: Int) {
        logger.toDebug("Make all related items unreliable for related model $relatedModelId of $server")
        getDao()?.makeUnreliable(server, relatedModelId)
    }

    /**
     * Not cached, so each operation uses whatever database the provider holds at that moment.
     */
    private fun getDao() :RelatedAttrsDao? {
        return databaseProvider.getDatabase()?.relatedAttrsDao()
    }
}
