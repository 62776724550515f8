/*
 * Converts domain Attachment objects into core CustomAttachment objects, one list at a time. The
 * public list entry point passes each element, in order, through fromAttachment. That method
 * copies plain fields, turns the status and creation time into their core forms, and hands offline
 * edit, parameter lists and position to other mappers.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomAttachment
import com.lanberix.streamline.co_core.ext.AttachmentStatuses
import com.lanberix.streamline.domain.entity.Attachment
import com.lanberix.streamline.domain.entity.AttachmentStatus
import java.util.Date

object CustomAttachmentMapper {
    /**
     * Exposed as a static method for Java callers. An empty input gives an empty list, and the
     * result is presized to the input count.
     */
    @JvmStatic
    fun fromAttachmentList(from: List<Attachment>): ArrayList<CustomAttachment> {
        val list = ArrayList<CustomAttachment>(from.size)
        list.addAll(from.map { fromAttachment(it) })
        return list
    }

    private fun fromAttachment(from: Attachment): CustomAttachment {
        val customAttachment = CustomAttachment()
        customAttachment.id = from.id
        customAttachment.status = when (from.status) {
            // Набьем проперть, основываясь на id
            null -> if (from.id > 0) AttachmentStatuses.SYNC else AttachmentStatuses.CREATE
            AttachmentStatus.CREATE -> AttachmentStatuses.CREATE
            AttachmentStatus.DELETE -> AttachmentStatuses.DELETE
            AttachmentStatus.SYNC -> AttachmentStatuses.SYNC
        }
        customAttachment.fieldId = from.fieldId
        customAttachment.serverRelativePath = from.serverRelativePath
        customAttachment.thumb = from.thumb
        customAttachment.localAbsolutePath = from.localAbsolutePath
        customAttachment.createdBy = from.createdBy
        // Date reads the stored value as milliseconds since the epoch; a null value stays null.
        customAttachment.createdAt = from.createdAt?.let { Date(it) }
        customAttachment.asFileFieldValue = from.asFileFieldValue
        customAttachment.copyBeforeSend = from.copyBeforeSend
        customAttachment.offlineEdit = OfflineEditMapper.coFromDomainOrNull(from.offlineEdit)
        customAttachment.attachmentParameters = CustomFillParameterMapper.fromDynamicParameterListOrNull(from.dynamicParameters)
        customAttachment.parentInstanceParameters = CustomFillParameterMapper.fromDynamicParameterListOrNull(from.parentRecordDynamicParameters)
        customAttachment.canCreateOffline = from.canCreateOffline
        customAttachment.autoDeleteFileAfterSend = from.autoDeleteFileAfterSend
        customAttachment.locationPoint = DeviceLocationPointMapper.fromPosition(from.position)
        return customAttachment
    }
}
