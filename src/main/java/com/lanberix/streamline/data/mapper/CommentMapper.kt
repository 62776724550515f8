/*
 * Produces domain Comment objects either from stored entities, as a direct field copy, or from
 * server comment responses. The list helpers map each element in order, and a null response list
 * becomes an empty list.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.comment.CommentEntity
import com.lanberix.streamline.data.record.api.RecordCommentResponse
import com.lanberix.streamline.domain.entity.Comment

object CommentMapper {

    fun fromList(from: List<CommentEntity>): List<Comment> {
        return from.map { from(it) }
    }

    fun from(from: CommentEntity): Comment {
        return Comment(
            id = from.id,
            fieldId = from.fieldId,
            text = from.text,
            status = from.status,
            createdBy = from.createdBy,
            createdAt = from.createdAt,
            position = from.position,
        )
    }

    fun fromResponses(responses: List<RecordCommentResponse>?): List<Comment> {
        return responses?.map { fromResponse(it) } ?: emptyList()
    }

    /**
     * The response carries no status or position, so both start as null. createdAt is read from
     * the time property of the response's createdAt value.
     */
    fun fromResponse(response: RecordCommentResponse): Comment {
        return Comment(
            id = response.id,
            fieldId = response.fieldId,
            text = response.text,
            status = null,
            createdBy = response.createdBy,
            createdAt = response.createdAt.time,
            position = null,
        )
    }
}
