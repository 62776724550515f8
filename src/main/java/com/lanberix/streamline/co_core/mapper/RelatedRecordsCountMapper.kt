/*
 * Converts related-record counts into domain RelatedItem values one for one, passing each view
 * header to ViewHeaderMapper.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomRelatedDynamicCount
import com.lanberix.streamline.domain.entity.RelatedItem

object RelatedRecordsCountMapper {

    fun fromList(from: List<CustomRelatedDynamicCount>) =
        from.map { fromCustomRelatedDynamicCount(it) }

    fun fromCustomRelatedDynamicCount(from: CustomRelatedDynamicCount) =
        RelatedItem(
            id = from.id,
            count = from.count,
            viewHeader = ViewHeaderMapper.fromCustomViewHeader(from.relatedViewHeader)
        )

}
