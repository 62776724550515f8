/*
 * Implements job storage on top of the DAO from the database provider, converting between
 * JobEntity rows and StoredJob values. The DAO is fetched anew on every call. When no database is
 * available, writes do nothing, contains returns false, remove returns null and get throws.
 */
package com.lanberix.streamline.data.job

import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger
import java.util.UUID

class JobsStorageDefault(private val log: Logger, private val databaseProvider: DatabaseProvider) : JobsStorage {

    override fun add(id: Int, groupId: Int, requestId: UUID, hash: Long) {
        // The UUID is stored as its string form.
        val entity = JobEntity(
            id = id,
            groupId = groupId,
            requestId = requestId.toString(),
            hash = hash
        )
        log.toTrace(String.format("Add job to storage %s", entity))
        getDao()?.insert(entity)
    }

    private fun getDao(): JobsDao? = databaseProvider
        .getDatabase()
        ?.jobsDao()

    /**
     * A count above zero means present; a missing DAO counts as absent.
     */
    override fun contains(id: Int, groupId: Int): Boolean = getDao()?.getCountById(id, groupId)?.let { it > 0 } ?: false

    override fun get(id: Int, groupId: Int): StoredJob {
        val entity = getDao()?.queryById(id, groupId)
        // Unlike remove, a missing record here raises NoSuchElementException instead of returning
        // null.
        return entity?.toStoredJob() ?: throw NoSuchElementException("value for id = $id, groupId = $groupId not found")
    }

    override fun remove(id: Int, groupId: Int): StoredJob? {
        log.toTrace(String.format("Remove job from storage by id %d, groupId %d", id, groupId))
        // The row is read before deleting so the removed record can be returned; if none matches,
        // nothing is deleted and null is returned.
        val entity = getDao()?.queryById(id, groupId)
        entity?.let {
            log.toTrace(String.format("Remove job from storage %s", it))
            getDao()?.delete(it)
        }
        return entity?.toStoredJob()
    }

    override fun removeGroup(groupId: Int) {
        log.toTrace(String.format("Remove all jobs by group %d from storage", groupId))
        getDao()?.deleteAllByGroup(groupId)
    }

    override fun clear() {
        log.toTrace("Clear jobs storage")
        getDao()?.deleteAll()
    }
}

/**
 * Uses the same field mapping as add, with the request id written as a string.
 */
fun StoredJobDefault.toRoomEntity(): JobEntity = JobEntity(
    id = id,
    groupId = groupId,
    requestId = requestId.toString(),
    hash = hash
)
