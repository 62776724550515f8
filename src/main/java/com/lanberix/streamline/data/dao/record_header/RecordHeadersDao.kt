/*
 * Declares the record header queries on top of the raw SQL base, each scoped by model and server,
 * with RawSqlRecordHeadersDao supplying the SQL.
 */
package com.lanberix.streamline.data.dao.record_header

import com.lanberix.streamline.data.dao.RawSqlDao
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.RecordStatus

abstract class RecordHeadersDao(
    databaseProvider: DatabaseProvider,
    logger: Logger,
) : RawSqlDao<RecordHeaderEntity>(databaseProvider, logger) {
    /**
     * Returns record ids only, not full entities.
     */
    abstract fun queryForAllOfflineEdited(model: Int, server: String): List<Int>
    abstract fun queryForAllUpdatingOnView(model: Int, server: String): List<RecordHeaderEntity>
    /**
     * In the raw SQL implementation, null means there are no rows or no database.
     */
    abstract fun getTimeOfOldestRecord(model: Int, server: String): Long?
    abstract fun queryForAllSynchronizedNotInList(
        model: Int,
        server: String,
        recordsIds: List<Int>,
    ): List<Int>

    abstract fun queryForAllIds(model: Int, server: String): List<Int>
    /**
     * The only suspend member; the others run directly on the caller's thread.
     */
    abstract suspend fun updateStatus(
        status: RecordStatus,
        model: Int,
        server: String,
        recordsIds: IntArray,
    )
}
