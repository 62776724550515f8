/*
 * Builds domain Attachment objects from two sources. Stored database entities are copied field for
 * field. Server attachment responses lack several fields, and those are filled with null or false.
 * The list helpers map each element through the single-item converters and preserve order.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.attachment.AttachmentEntity
import com.lanberix.streamline.data.record.api.RecordAttachmentResponse
import com.lanberix.streamline.domain.entity.Attachment

object AttachmentMapper {

    fun fromList(from: List<AttachmentEntity>): List<Attachment> {
        return from.map { from(it) }
    }

    fun from(from: AttachmentEntity): Attachment {
        return Attachment(
            id = from.id,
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

    /**
     * A null response list yields an empty list rather than null, so callers can iterate without a
     * null check.
     */
    fun fromResponses(responses: List<RecordAttachmentResponse>?): List<Attachment> {
        return responses?.map { fromResponse(it) } ?: emptyList()
    }

    /**
     * A server response has no local-only state such as status, paths, offline flags or position,
     * so these start as null or false. copyBeforeSend and autoDeleteFileAfterSend are always false
     * on this path. createdAt is read from the time property of the response's createdAt value.
     */
    fun fromResponse(response: RecordAttachmentResponse): Attachment {
        return Attachment(
            id = response.id,
            status = null,
            fieldId = response.fieldId,
            serverRelativePath = null,
            thumb = response.thumb,
            localAbsolutePath = null,
            createdBy = response.createdBy,
            createdAt = response.createdAt.time,
            asFileFieldValue = response.isFile,
            copyBeforeSend = false,
            offlineEdit = null,
            dynamicParameters = null,
            parentRecordDynamicParameters = null,
            canCreateOffline = false,
            autoDeleteFileAfterSend = false,
            position = null,
        )
    }
}
