/*
 * Holds one stored comment row and rebuilds it from a database cursor whose column positions
 * follow the order of CommentsStructure.columns.
 */
package com.lanberix.streamline.data.dao.comment

import android.database.Cursor
import com.google.gson.reflect.TypeToken
import com.lanberix.streamline.data.dao.TypeConverter
import com.lanberix.streamline.domain.entity.AttachmentStatus
import com.lanberix.streamline.domain.entity.serialized.Position

/**
 * Entity class describing a stored comment
 */
data class CommentEntity(
    val id: Int,
    val recordId: Int,
    val fieldId: Int?,
    val text: String?,
    val status: AttachmentStatus?,
    val createdBy: String?,
    val createdAt: Long,
    val position: Position?
) {

    /**
     * Reads columns by position: indexes 0 to 6 fill the scalar fields, and the position is parsed
     * with Gson from the JSON text at index 9. The nullable columns 2, 3, 4, 5 and 9 are read
     * through the CommentsStructure helpers.
     */
    constructor(cursor: Cursor) : this(
        cursor.getInt(0),
        cursor.getInt(1),
        CommentsStructure.getIntOrNull(cursor, 2),
        CommentsStructure.getStringOrNull(cursor, 3),
        AttachmentStatus.fromInt(CommentsStructure.getIntOrNull(cursor, 4)),
        CommentsStructure.getStringOrNull(cursor, 5),
        cursor.getLong(6),
        position = CommentsStructure
            .getStringOrNull(cursor, 9)?.let { TypeConverter.gson.fromJson(it, object : TypeToken<Position>(){}.type) }
    )
}
