/*
 * Converts RelatedItem entries into CustomRelatedDynamicCount objects by copying id and count and
 * mapping each item's view header through CustomViewHeaderMapper.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomRelatedDynamicCount
import com.lanberix.streamline.domain.entity.RelatedItem

object CustomRelatedDynamicCountMapper {

    fun fromList(from: List<RelatedItem>): ArrayList<CustomRelatedDynamicCount> {
        // Presized to the input length and filled in input order, so three items give a
        // three-element ArrayList.
        val fullList = ArrayList<CustomRelatedDynamicCount>(from.size)
        from.forEach { fullList.add(fromRelatedRecordsCount(it)) }
        return fullList
    }

    fun fromRelatedRecordsCount(from: RelatedItem): CustomRelatedDynamicCount {
        return CustomRelatedDynamicCount().apply {
            id = from.id
            count = from.count
            relatedViewHeader = CustomViewHeaderMapper.fromViewHeader(
                from = from.viewHeader
            )
        }
    }

}
