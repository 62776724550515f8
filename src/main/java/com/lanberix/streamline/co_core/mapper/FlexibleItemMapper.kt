/*
 * Converts each core flexible dynamic count into a domain FlexibleItem by copying its id and
 * count.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomFlexibleDynamicCount
import com.lanberix.streamline.domain.entity.FlexibleItem

object FlexibleItemMapper {

    fun fromNullableList(from: List<CustomFlexibleDynamicCount>?): List<FlexibleItem> {
        // A null input list becomes an empty list.
        return from?.map { this.from(it) } ?: emptyList()
    }

    fun from(from: CustomFlexibleDynamicCount): FlexibleItem {
        return FlexibleItem(from.id, from.count)
    }
}
