/*
 * Maps FlexibleItem entries to CustomFlexibleDynamicCount values by copying each id and count; the
 * list form keeps input order and size.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomFlexibleDynamicCount
import com.lanberix.streamline.domain.entity.FlexibleItem

object CustomFlexibleDynamicCountMapper {

    fun fromList(from: List<FlexibleItem>): List<CustomFlexibleDynamicCount> {
        return from.map { this.from(it) }
    }

    fun from(from: FlexibleItem): CustomFlexibleDynamicCount = CustomFlexibleDynamicCount(
        id = from.id, count = from.count
    )

}
