/*
 * Assembles a domain Record from a CustomInstance by copying its scalar fields and passing each
 * nested collection to its own mapper. The CustomObject supplies context to the dynamic-parameter
 * and attachment mappers. The top-level toRecord extension is only a shorthand for
 * fromCustomInstance.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.domain.entity.Record

object RecordMapper {

    @JvmStatic
    fun fromCustomInstance(customObject: CustomObject, from: CustomInstance) =
        Record(
            id = from.ciID,
            model = from.coID,
            server = from.server,
            time = from.time,
            lastSyncTime = from.lastSyncTime,
            lastModTime = from.lastMod?.time ?: 0L,
            status = RecordStatusMapper.fromInstanceStatuses(from.status),
            inserted = from.isInserted,
            dynamicParameters = DynamicParameterMapper.fromFillParameterList(customObject, from.fillParameters, from),
            attachments = AttachmentMapper.fromCustomAttachmentList(customObject, from.attachments),
            comments = CommentsMapper.fromCustomAttachmentList(from.comments),
            offlineEdit = OfflineEditMapper.domainFromCO(from.offlineEdit),
            flexibleItems = FlexibleItemMapper.fromNullableList(from.flexibleParameters),
            relatedItems = RelatedRecordsCountMapper.fromList(from.relatedParameters),
            rtlItems = RTLRecordsCountMapper.fromList(from.referenceToList)
        )

}

/**
 * Extension form of RecordMapper.fromCustomInstance. The file name keeps the Java class name
 * RecordMapperKt.
 */
fun CustomInstance.toRecord(customObject: CustomObject) =
    RecordMapper.fromCustomInstance(customObject, this)
