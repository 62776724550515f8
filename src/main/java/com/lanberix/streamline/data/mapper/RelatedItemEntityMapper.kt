/*
 * Turns domain related items into storage entities, copying id, count and viewHeader and stamping
 * each with the given recordId, so a list becomes rows of one record.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.related.RelatedItemEntity
import com.lanberix.streamline.domain.entity.RelatedItem

object RelatedItemEntityMapper {

  fun fromList(from: List<RelatedItem>, recordId: Int): List<RelatedItemEntity> {
    return from.map { from(it, recordId) }
  }

  fun from(from: RelatedItem, recordId: Int): RelatedItemEntity {
    return RelatedItemEntity(
      from.id,
      recordId,
      from.count,
      from.viewHeader,
    )
  }
}
