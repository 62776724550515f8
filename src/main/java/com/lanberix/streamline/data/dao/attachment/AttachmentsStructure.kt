/*
 * Describes the SQLite layout of the attachments table and turns an AttachmentEntity into a row.
 * The columns list and makeValues must stay in the same order, position by position, because
 * values are matched to columns by index. AttachmentEntity's cursor constructor reads those same
 * indexes back.
 */
package com.lanberix.streamline.data.dao.attachment

import com.lanberix.streamline.data.dao.Column
import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.dao.TypeConverter

object AttachmentsStructure : Structure<AttachmentEntity>() {

    override val entityClass: Class<AttachmentEntity>
        get() = AttachmentEntity::class.java

    const val COLUMN_ID = "id"

    const val COLUMN_STATUS = "status"

    const val COLUMN_FIELD_ID = "field_id"

    const val COLUMN_SERVER_PATH = "server_path"

    const val COLUMN_LOCAL_PATH = "local_path"

    const val COLUMN_THUMB = "thumb"

    const val COLUMN_CREATED_BY = "created_by"

    const val COLUMN_CREATED_AT = "created_at"

    const val COLUMN_AS_FILE_FIELD_VALUE = "as_file_field_value"

    const val COLUMN_COPY_BEFORE_SEND = "copy_before_send"

    const val COLUMN_OFFLINE_EDIT = "offline_edit"

    const val COLUMN_DYNAMICS = "dynamics"

    const val COLUMN_PARENT_DYNAMICS = "parent_dynamics"

    const val COLUMN_CAN_CREATE_OFFLINE = "can_create_offline"

    const val COLUMN_AUTO_DELETE_FILE_AFTER_SEND = "auto_delete_file_after_send"

    /**
     * Latitude and longitude duplicate the position JSON as plain REAL columns, and the cursor
     * constructor never reads them back.
     */
    const val COLUMN_LATITUDE = "latitude"

    const val COLUMN_LONGITUDE = "longitude"

    const val COLUMN_POSITION = "position"

    /**
     * The primary key is the pair of id and record_id, so the same attachment id may appear once
     * per record. The list is rebuilt on each access.
     */
    override val columns: List<Column>
        get() = listOf(
            Column(COLUMN_ID, "INTEGER", primaryKey = true),
            Column("record_id", "INTEGER", primaryKey = true),
            Column(COLUMN_STATUS, "INTEGER"),
            Column(COLUMN_FIELD_ID, "INTEGER"),
            Column(COLUMN_SERVER_PATH, "TEXT"),
            Column(COLUMN_LOCAL_PATH, "TEXT"),
            Column(COLUMN_THUMB, "TEXT"),
            Column(COLUMN_CREATED_BY, "TEXT"),
            Column(COLUMN_CREATED_AT, "INTEGER"),
            Column(COLUMN_AS_FILE_FIELD_VALUE, "INTEGER"),
            Column(COLUMN_COPY_BEFORE_SEND, "INTEGER"),
            Column(COLUMN_OFFLINE_EDIT, "TEXT"),
            Column(COLUMN_DYNAMICS, "TEXT"),
            Column(COLUMN_PARENT_DYNAMICS, "TEXT"),
            Column(COLUMN_CAN_CREATE_OFFLINE, "INTEGER"),
            Column(COLUMN_AUTO_DELETE_FILE_AFTER_SEND, "INTEGER"),
            Column(COLUMN_LATITUDE, "REAL"),
            Column(COLUMN_LONGITUDE, "REAL"),
            Column(COLUMN_POSITION, "TEXT")
        )

    /**
     * recordId comes from the argument, not entity.recordId, and is written second to match
     * record_id. Booleans are stored as 1 or 0, so copyBeforeSend = true gives 1 at index 10.
     * local_path goes before thumb here, matching the column list rather than the entity field
     * order. A null position yields null for both coordinates.
     */
    override fun makeValues(recordId: Int, entity: AttachmentEntity) = listOf<Any?>(
        entity.id,
        recordId,
        entity.status?.id,
        entity.fieldId,
        entity.serverRelativePath,
        entity.localAbsolutePath,
        entity.thumb,
        entity.createdBy,
        entity.createdAt,
        if(entity.asFileFieldValue) { 1 } else { 0 },
        if(entity.copyBeforeSend) { 1 } else { 0 },
        TypeConverter.toString(entity.offlineEdit),
        TypeConverter.toString(entity.dynamicParameters),
        TypeConverter.toString(entity.parentRecordDynamicParameters),
        if(entity.canCreateOffline) { 1 } else { 0 },
        if(entity.autoDeleteFileAfterSend) { 1 } else { 0 },
        entity.position?.latitude,
        entity.position?.longitude,
        TypeConverter.toString(entity.position)
    )

}
