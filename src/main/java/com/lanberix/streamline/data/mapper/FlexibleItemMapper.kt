/*
 * Turns stored flexible item entities back into domain items by copying id and count, in list
 * order.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.flexible.FlexibleItemEntity
import com.lanberix.streamline.domain.entity.FlexibleItem

object FlexibleItemMapper {

  fun fromList(from: List<FlexibleItemEntity>): List<FlexibleItem> {
    return from.map { from(it) }
  }

  fun from(from: FlexibleItemEntity): FlexibleItem {
    return FlexibleItem(
      from.id,
      from.count,
    )
  }
}
