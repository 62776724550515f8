/*
 * Converts domain comments into database entities and attaches the owning record id, which a
 * domain Comment does not hold. fromList applies from to each item in order, and all other fields
 * are copied unchanged.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.comment.CommentEntity
import com.lanberix.streamline.domain.entity.Comment

object CommentEntityMapper {

    fun fromList(from: List<Comment>, recordId: Int): List<CommentEntity> {
        return from.map { from(it, recordId) }
    }

    fun from(from: Comment, recordId: Int): CommentEntity {
        return CommentEntity(
            id = from.id,
            recordId = recordId,
            fieldId = from.fieldId,
            text = from.text,
            status = from.status,
            createdBy = from.createdBy,
            createdAt = from.createdAt,
            position = from.position,
        )
    }
}
