/*
 * Converts domain attachments into database entities and stamps each one with the owning record's
 * id, which the domain object does not carry. fromList sends every element through from and keeps
 * the input order.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.attachment.AttachmentEntity
import com.lanberix.streamline.domain.entity.Attachment

object AttachmentEntityMapper {

    fun fromList(from: List<Attachment>, recordId: Int): List<AttachmentEntity> {
        return from.map { from(it, recordId) }
    }

    /**
     * Every other field is copied one to one. Nothing is defaulted here, so the entity is only as
     * complete as the source Attachment.
     */
    fun from(from: Attachment, recordId: Int): AttachmentEntity {
        return AttachmentEntity(
            id = from.id,
            recordId = recordId,
            status = from.status,
            fieldId = from.fieldId,
            serverRelativePath = from.serverRelativePath,
            thumb = from.thumb,
            localAbsolutePath = from.localAbsolutePath,
            createdBy = from.createdBy,
            createdAt = from.createdAt,
            asFileFieldValue = from.asFileFieldValue,
            copyBeforeSend = from.copyBeforeSend,
            offlineEdit = from.offlineEdit,
            dynamicParameters = from.dynamicParameters,
            parentRecordDynamicParameters = from.parentRecordDynamicParameters,
            canCreateOffline = from.canCreateOffline,
            autoDeleteFileAfterSend = from.autoDeleteFileAfterSend,
            position = from.position,
        )
    }
}
