/*
 * Turns co_core reference-to-list counts into domain RtlItem values one for one, keeping the field
 * id and count.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ReferenceToListDynamicCount
import com.lanberix.streamline.domain.entity.RtlItem

object RTLRecordsCountMapper {

    fun fromList(from: List<ReferenceToListDynamicCount>) =
        from.map { fromReferenceToListDynamicCount(it) }

    fun fromReferenceToListDynamicCount(from: ReferenceToListDynamicCount) =
        RtlItem(
            fieldId = from.fieldID,
            count = from.count
        )

}
