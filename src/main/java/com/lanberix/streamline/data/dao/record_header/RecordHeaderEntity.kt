/*
 * Holds one record header row, read from a cursor by column position in the same order that
 * RecordHeadersStructure lists its columns.
 */
package com.lanberix.streamline.data.dao.record_header

import android.database.Cursor

import com.google.gson.reflect.TypeToken
import com.lanberix.streamline.data.dao.TypeConverter
import com.lanberix.streamline.domain.entity.RecordStatus
import com.lanberix.streamline.domain.entity.serialized.OfflineEdit

data class RecordHeaderEntity(
    val id: Int,
    val time: Long,
    val lastSyncTime: Long,
    val lastModTime: Long,
    val status: RecordStatus,
    val offlineEdit: OfflineEdit?,
    val inserted: Boolean,
) {
    constructor(cursor: Cursor) : this(
        cursor.getInt(0),
        cursor.getLong(1),
        cursor.getLong(2),
        cursor.getLong(3),
        RecordStatus.fromInt(cursor.getInt(4)),
        RecordHeadersStructure.getStringOrNull(cursor, 5)?.let {
            TypeConverter.gson.fromJson(it, object : TypeToken<OfflineEdit>() {}.type)
        },
        RecordHeadersStructure.getBool(cursor, 6),
    )
}
