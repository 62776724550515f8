/*
 * Maps one attachment row from a SQLite cursor into an immutable entity, the read-side counterpart
 * of AttachmentsStructure.makeValues. The secondary constructor reads columns by fixed index and
 * takes nullable integers, strings and longs through AttachmentsStructure helpers. It rebuilds the
 * JSON-encoded columns (offline edit, both parameter lists, position) with the shared Gson
 * instance in TypeConverter.
 */
package com.lanberix.streamline.data.dao.attachment

import android.database.Cursor
import com.google.gson.reflect.TypeToken
import com.lanberix.streamline.data.dao.TypeConverter
import com.lanberix.streamline.domain.entity.AttachmentStatus
import com.lanberix.streamline.domain.entity.serialized.DynamicParameter
import com.lanberix.streamline.domain.entity.serialized.OfflineEdit
import com.lanberix.streamline.domain.entity.serialized.Position

data class AttachmentEntity(
    val id: Int,
    val recordId: Int,
    val status: AttachmentStatus?,
    val fieldId: Int?,
    val serverRelativePath: String?,
    val thumb: String?,
    val localAbsolutePath: String?,
    val createdBy: String?,
    val createdAt: Long?,
    val asFileFieldValue: Boolean,
    val copyBeforeSend: Boolean,
    val offlineEdit: OfflineEdit?,
    val dynamicParameters: List<DynamicParameter>?,
    val parentRecordDynamicParameters: List<DynamicParameter>?,
    val canCreateOffline: Boolean,
    val autoDeleteFileAfterSend: Boolean,
    val position: Position?
) {

    /**
     * Indexes follow the order of AttachmentsStructure.columns, so the cursor must return every
     * column in that order. Index 6 (thumb) is read before 5 (local_path) only because the primary
     * constructor lists thumb first. Latitude and longitude at 16 and 17 are skipped, and position
     * is rebuilt from the JSON at 18.
     */
    constructor(
        cursor: Cursor
    ) : this(
        cursor.getInt(0),
        cursor.getInt(1),
        AttachmentStatus.fromInt(AttachmentsStructure.getIntOrNull(cursor, 2)),
        AttachmentsStructure.getIntOrNull(cursor, 3),
        AttachmentsStructure.getStringOrNull(cursor, 4),
        AttachmentsStructure.getStringOrNull(cursor, 6),
        AttachmentsStructure.getStringOrNull(cursor, 5),
        AttachmentsStructure.getStringOrNull(cursor, 7),
        AttachmentsStructure.getLongOrNull(cursor, 8),
        AttachmentsStructure.getBool(cursor, 9),
        AttachmentsStructure.getBool(cursor, 10),
        AttachmentsStructure.getStringOrNull(cursor, 11)?.let {
            TypeConverter.gson.fromJson<OfflineEdit>(
                it,
                object : TypeToken<OfflineEdit>() {}.type
            )
        },
        AttachmentsStructure.getStringOrNull(cursor, 12)?.let {
            // The anonymous TypeToken subclass keeps the generic List<DynamicParameter> type so
            // Gson builds DynamicParameter elements. A null column skips parsing and leaves the
            // field null.
            TypeConverter.gson.fromJson<List<DynamicParameter>>(
                it,
                object : TypeToken<List<DynamicParameter>>() {}.type
            )
        },
        AttachmentsStructure.getStringOrNull(cursor, 13)?.let {
            TypeConverter.gson.fromJson<List<DynamicParameter>>(
                it,
                object : TypeToken<List<DynamicParameter>>() {}.type
            )
        },
        AttachmentsStructure.getBool(cursor, 14),
        AttachmentsStructure.getBool(cursor, 15),
        AttachmentsStructure.getStringOrNull(cursor, 18)?.let {
            TypeConverter.gson.fromJson<Position>(
                it,
                object : TypeToken<Position>() {}.type
            )
        }
    )

}
