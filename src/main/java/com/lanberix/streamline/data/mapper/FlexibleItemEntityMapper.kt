/*
 * Turns domain flexible items into storage entities, stamping every one with the given recordId so
 * that a whole list maps to rows of one record.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.flexible.FlexibleItemEntity
import com.lanberix.streamline.domain.entity.FlexibleItem

object FlexibleItemEntityMapper {

  fun fromList(from: List<FlexibleItem>, recordId: Int): List<FlexibleItemEntity> {
    return from.map { from(it, recordId) }
  }

  fun from(from: FlexibleItem, recordId: Int): FlexibleItemEntity {
    return FlexibleItemEntity(
      from.id,
      recordId,
      from.count,
    )
  }
}
