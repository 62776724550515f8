/*
 * Describes the comments table for the raw SQL DAO: its column list, and how a CommentEntity plus
 * its owning record id become one row of values. makeValues must list its values in the same order
 * as columns, and CommentEntity's cursor constructor reads back by those same positions.
 */
package com.lanberix.streamline.data.dao.comment

import com.lanberix.streamline.data.dao.Column
import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.dao.TypeConverter

/**
 * Structure for [RawSqlCommentsDao]
 */
object CommentsStructure : Structure<CommentEntity>() {

    override val entityClass: Class<CommentEntity>
        get() = CommentEntity::class.java

    /**
     * Both id and record_id are flagged as primary key, and only record_id is flagged for
     * indexing; latitude and longitude sit in REAL columns beside the JSON position text.
     */
    override val columns: List<Column>
        get() = listOf(
            Column(COLUMN_ID, "INTEGER", primaryKey = true),
            Column("record_id", "INTEGER", primaryKey = true, index = true),
            Column(COLUMN_FIELD_ID, "INTEGER"),
            Column(COLUMN_TEXT, "TEXT"),
            Column(COLUMN_STATUS, "INTEGER"),
            Column(COLUMN_CREATED_BY, "TEXT"),
            Column(COLUMN_CREATED_AT, "INTEGER"),
            Column(COLUMN_LATITUDE, "REAL"),
            Column(COLUMN_LONGITUDE, "REAL"),
            Column(COLUMN_POSITION, "TEXT")
        )

    /**
     * The record id comes from the argument, not from the entity's own recordId; latitude and
     * longitude are copied out of position, so both are null when position is null.
     */
    override fun makeValues(recordId: Int, entity: CommentEntity): List<Any?> {
        return listOf(
            entity.id,
            recordId,
            entity.fieldId,
            entity.text,
            entity.status?.id,
            entity.createdBy,
            entity.createdAt,
            entity.position?.latitude,
            entity.position?.longitude,
            TypeConverter.toString(entity.position)
        )
    }

    const val COLUMN_ID = "id"
    const val COLUMN_FIELD_ID = "field_id"
    const val COLUMN_TEXT = "text"
    const val COLUMN_STATUS = "status"
    const val COLUMN_CREATED_BY = "created_by"
    const val COLUMN_CREATED_AT = "created_at"
    const val COLUMN_LATITUDE = "latitude"
    const val COLUMN_LONGITUDE = "longitude"
    const val COLUMN_POSITION = "position"
}
