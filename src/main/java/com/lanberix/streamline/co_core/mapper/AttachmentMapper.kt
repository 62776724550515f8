/*
 * Converts CustomAttachment records into domain Attachment entities for a given CustomObject.
 * Plain values are copied directly, while the offline edit, both parameter lists and the location
 * point are handed to OfflineEditMapper, DynamicParameterMapper and PositionMapper. The list
 * variant keeps the input order.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomAttachment
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.AttachmentStatuses
import com.lanberix.streamline.domain.entity.Attachment
import com.lanberix.streamline.domain.entity.AttachmentStatus

object AttachmentMapper {
    fun fromCustomAttachmentList(customObject: CustomObject, from: List<CustomAttachment>): List<Attachment> =
        from.map { fromCustomAttachment(customObject, it) }

    fun fromCustomAttachment(customObject: CustomObject, from: CustomAttachment) = Attachment(
        from.id,
        when (from.status) {
            AttachmentStatuses.CREATE -> AttachmentStatus.CREATE
            AttachmentStatuses.DELETE -> AttachmentStatus.DELETE
            AttachmentStatuses.SYNC -> AttachmentStatus.SYNC
            null -> null
        },
        from.fieldId,
        from.serverRelativePath,
        from.thumb,
        from.localAbsolutePath,
        from.createdBy,
        from.createdAt?.time,
        from.asFileFieldValue,
        from.copyBeforeSend,
        OfflineEditMapper.domainFromCO(from.offlineEdit),
        DynamicParameterMapper.fromFillParameterList(
            customObject,
            from.attachmentParameters
        ),
        DynamicParameterMapper.fromFillParameterList(
            customObject,
            from.parentInstanceParameters
        ),
        from.canCreateOffline,
        from.autoDeleteFileAfterSend,
        PositionMapper.fromDeviceLocationPoint(from.locationPoint)
    )
}
