/*
 * Turns domain RtlItem values back into co_core ReferenceToListDynamicCount objects. It is the
 * reverse of RTLRecordsCountMapper.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ReferenceToListDynamicCount
import com.lanberix.streamline.domain.entity.RtlItem

object ReferenceToListDynamicCountMapper {

    /**
     * The result is a mutable ArrayList sized to the input up front.
     */
    fun fromList(from: List<RtlItem>) = from.mapTo(ArrayList(from.size)) { fromRTLRecordsCount(it) }

    fun fromRTLRecordsCount(from: RtlItem) =
        ReferenceToListDynamicCount().also {
            it.fieldID = from.fieldId
            it.count = from.count
        }

}
