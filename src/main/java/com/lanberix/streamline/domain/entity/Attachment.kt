/*
 * Describes one file attachment: sync status, server and local paths, thumbnail, creator and
 * creation time, send-time flags, offline edit, dynamic parameters for itself and its parent
 * record, and position.
 */
package com.lanberix.streamline.domain.entity

import com.lanberix.streamline.domain.entity.serialized.DynamicParameter
import com.lanberix.streamline.domain.entity.serialized.OfflineEdit
import com.lanberix.streamline.domain.entity.serialized.Position

/**
 * Only id and the four boolean flags are non-nullable.
 */
data class Attachment(
    val id: Int,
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
)
