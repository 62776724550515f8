/*
 * Defines the record header table's seven columns and converts an entity into row values in that
 * same order, which RecordHeaderEntity's cursor constructor relies on when reading by position.
 * Column names are public constants, while record_id is written out inline.
 */
package com.lanberix.streamline.data.dao.record_header

import com.lanberix.streamline.data.dao.Column
import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.dao.TypeConverter

object RecordHeadersStructure : Structure<RecordHeaderEntity>() {
    const val COLUMN_TIME = "time"
    const val COLUMN_LAST_SYNC = "last_sync"
    const val COLUMN_LAST_MOD = "last_mod"
    const val COLUMN_STATUS = "status"
    const val COLUMN_OFFLINE_EDIT = "offline_edit"
    const val COLUMN_INSERTED = "inserted"

    override val entityClass: Class<RecordHeaderEntity> = RecordHeaderEntity::class.java

    override val columns: List<Column> get() {
        // record_id is the first column and takes the id the caller passes to makeValues, not the
        // entity's own id.
        val idColumn =
            Column("record_id", "INTEGER", true, true)
        val timeColumn = Column(COLUMN_TIME, "INTEGER")
        val lastSyncColumn = Column(COLUMN_LAST_SYNC, "INTEGER")
        val lastModColumn = Column(COLUMN_LAST_MOD, "INTEGER")
        val statusColumn = Column(COLUMN_STATUS, "INTEGER")
        // Holds the offline edit as text produced by TypeConverter.toString and parsed back from
        // JSON when read.
        val offlineEditColumn = Column(COLUMN_OFFLINE_EDIT, "TEXT")
        // Stored as an integer, since makeValues writes 1 for true and 0 for false.
        val insertedColumn = Column(COLUMN_INSERTED, "INTEGER")

        return listOf(
            idColumn,
            timeColumn,
            lastSyncColumn,
            lastModColumn,
            statusColumn,
            offlineEditColumn,
            insertedColumn,
        )
    }

    /**
     * Status is written as its numeric id, which RecordStatus.fromInt turns back into the enum
     * when a row is read.
     */
    override fun makeValues(recordId: Int, entity: RecordHeaderEntity): List<Any?> {
        return listOf(
            recordId,
            entity.time,
            entity.lastSyncTime,
            entity.lastModTime,
            entity.status.id,
            TypeConverter.toString(entity.offlineEdit),
            if (entity.inserted) 1 else 0,
        )
    }
}
