/*
 * Holds one record: identity, model and server, three timestamps, a status and an inserted flag,
 * plus its child collections.
 */
package com.lanberix.streamline.domain.entity

import com.lanberix.streamline.domain.entity.serialized.DynamicParameter
import com.lanberix.streamline.domain.entity.serialized.OfflineEdit

/**
 * offlineEdit is the only nullable field; each child collection is a non-null list, which may be
 * empty.
 */
data class Record(
    val id: Int,
    val model: Int,
    val server: String,
    val time: Long,
    val lastSyncTime: Long,
    val lastModTime: Long,
    val status: RecordStatus,
    val inserted: Boolean,

    val dynamicParameters: List<DynamicParameter>,
    val attachments: List<Attachment>,
    val comments: List<Comment>,
    val offlineEdit: OfflineEdit?,
    val flexibleItems: List<FlexibleItem>,
    val relatedItems: List<RelatedItem>,
    val rtlItems: List<RtlItem>
)
