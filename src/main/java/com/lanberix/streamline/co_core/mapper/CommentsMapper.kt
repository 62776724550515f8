/*
 * Converts comments between the core CustomAttachment type and the domain Comment, in both
 * directions. Each public list function maps item by item through a private per-item function.
 * Each direction translates the status enum one to one, turns the creation Date into epoch
 * milliseconds and back, and hands the location to PositionMapper or DeviceLocationPointMapper.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomAttachment
import com.lanberix.streamline.co_core.ext.AttachmentStatuses
import com.lanberix.streamline.domain.entity.AttachmentStatus
import com.lanberix.streamline.domain.entity.Comment
import java.util.Date

/**
 * Карта преобразования комментариев
 */
object CommentsMapper {

    /**
     * Преобразовать из кодового формата
     */
    fun fromCustomAttachmentList(from: List<CustomAttachment>): List<Comment> {
        return from.map { fromCustomAttachment(it) }
    }

    private fun fromCustomAttachment(from: CustomAttachment): Comment {
        return Comment(
                id = from.id,
                fieldId = from.fieldId,
                text = from.text,
                status = from.status?.run {
                    when (this) {
                        AttachmentStatuses.CREATE -> AttachmentStatus.CREATE
                        AttachmentStatuses.DELETE -> AttachmentStatus.DELETE
                        AttachmentStatuses.SYNC -> AttachmentStatus.SYNC
                    }
                },
                createdBy = from.createdBy,
                createdAt = from.createdAt.time,
                position = PositionMapper.fromDeviceLocationPoint(from.locationPoint)
        )
    }

    /**
     * Преобразовать в кодовый формат
     */
    fun fromCommentsList(from: List<Comment>): ArrayList<CustomAttachment> {
        // The list is presized to the input length, and an empty input yields an empty ArrayList.
        return ArrayList<CustomAttachment>(from.size).also { list ->
            list.addAll(from.map { fromComment(it) })
        }
    }

    private fun fromComment(from: Comment): CustomAttachment {
        return CustomAttachment().apply {
            id = from.id
            fieldId = from.fieldId
            text = from.text
            status = from.status?.run {
                when (this) {
                    AttachmentStatus.CREATE -> AttachmentStatuses.CREATE
                    AttachmentStatus.DELETE -> AttachmentStatuses.DELETE
                    AttachmentStatus.SYNC -> AttachmentStatuses.SYNC
                }
            }?: AttachmentStatuses.SYNC
            createdBy = from.createdBy
            // Rebuilds the Date from the millisecond value stored in createdAt.
            createdAt = Date(from.createdAt)
            locationPoint = DeviceLocationPointMapper.fromPosition(from.position)
        }
    }
}
