/*
 * Runs record header queries against a table whose name the structure derives from the model and
 * server, so every method needs both to find its table. Reads go through base helpers that return
 * either record ids or full entities, with values bound as arguments rather than pasted into the
 * SQL. Status changes are written in chunks, one UPDATE statement per chunk.
 */
package com.lanberix.streamline.data.dao.record_header

import android.database.Cursor

import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.RecordStatus

class RawSqlRecordHeadersDao(
    dbProvider: DatabaseProvider,
    logger: Logger
) : RecordHeadersDao(dbProvider, logger) {
    override fun cursorToEntity(cursor: Cursor): RecordHeaderEntity {
        return RecordHeaderEntity(cursor)
    }

    override fun queryForAllOfflineEdited(model: Int, server: String): List<Int> {
        val table = structure.getTableName(model, server)
        val query = "SELECT record_id FROM $table WHERE offline_edit IS NOT NULL"
        return queryForRecordIdsByQuery(query)
    }

    override fun queryForAllUpdatingOnView(model: Int, server: String): List<RecordHeaderEntity> {
        val table = structure.getTableName(model, server)
        val query = "SELECT * FROM $table WHERE status = ?"
        // The status is bound by its numeric id, the same value the structure writes into the
        // status column.
        return queryForAllByQuery(query, listOf(RecordStatus.UPDATING_ON_VIEW.id))
    }

    override fun getTimeOfOldestRecord(model: Int, server: String): Long? {
        val table = structure.getTableName(model, server)
        // Ascending order with LIMIT 1 yields the smallest time; an empty table or a missing
        // database both give null.
        val query = "SELECT time FROM $table ORDER BY time ASC LIMIT 1"
        return getDatabase()?.query(query)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
    }

    override fun queryForAllSynchronizedNotInList(
        model: Int,
        server: String,
        recordsIds: List<Int>
    ): List<Int> {
        val table = structure.getTableName(model, server)
        val paddedIds = padded(recordsIds)

        // Keeps only positive record ids with no offline edit; when the padded list is empty the
        // NOT IN clause is omitted, so every such row is returned.
        val query = "SELECT record_id FROM $table WHERE record_id > 0 AND offline_edit IS NULL ${makeNotInRangeStatement(paddedIds)}"
        return queryForRecordIdsByQuery(query, paddedIds)
    }

    private fun makeNotInRangeStatement(ids: List<Int>): String {
        // An empty list yields an empty string, so the caller's query still ends cleanly without
        // the clause.
        return if (ids.isEmpty()) "" else {
            "AND record_id NOT IN (${placeholders(ids.size)})"
        }
    }

    override fun queryForAllIds(model: Int, server: String): List<Int> {
        val table = structure.getTableName(model, server)
        val query = "SELECT record_id FROM $table"
        return queryForRecordIdsByQuery(query)
    }

    override suspend fun updateStatus(
        status: RecordStatus,
        model: Int,
        server: String,
        recordsIds: IntArray
    ) {
        // Delegates to a non-suspending helper, so the work runs on whatever context the caller is
        // already using.
        updateStatuses(status, model, server, recordsIds)
    }

    private fun updateStatuses(
        status: RecordStatus,
        model: Int,
        server: String,
        recordsIds: IntArray
    ) {
        // An empty array returns before any statement runs.
        if (recordsIds.isEmpty()) return

        val table = structure.getTableName(model, server)
        // Built once with a status placeholder followed by 100 id placeholders, so each statement
        // binds 101 arguments: status.id first, then the chunk's values.
        val query = "UPDATE $table SET status = ? WHERE record_id IN (${placeholders(100)})"

        inChunks(recordsIds.toList()).forEach { chunk ->
            val args = listOf(status.id) + chunk
            execRaw(query, args)
        }
    }

    /**
     * Returns the same singleton object on every access.
     */
    override val structure: Structure<RecordHeaderEntity> get() {
        return RecordHeadersStructure
    }
}
