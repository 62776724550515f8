package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.related.RelatedItemEntity
import com.lanberix.streamline.domain.entity.RelatedItem

object RelatedItemMapper {

  fun fromList(from: List<RelatedItemEntity>): List<RelatedItem> {
    return from.map { from(it) }
  }

  /**
   * The entity's owning record id is dropped; id, count and view header carry over.
   */
  fun from(from: RelatedItemEntity): RelatedItem {
    return RelatedItem(
      from.id,
      from.count,
      from.viewHeader,
    )
  }
}
