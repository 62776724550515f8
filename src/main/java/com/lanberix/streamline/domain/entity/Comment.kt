/*
 * Immutable record of one comment: its id, optional field id, text, status, author, creation time
 * and position.
 */
package com.lanberix.streamline.domain.entity

import com.lanberix.streamline.domain.entity.serialized.Position

data class Comment(
    val id: Int,
    val fieldId: Int?,
    val text: String?,
    val status: AttachmentStatus?,
    val createdBy: String?,
    val createdAt: Long,
    val position: Position?
)
