/*
 * Maps domain RtlItems to stored RtlItemEntity rows, stamping each with the given owning record
 * id, which the domain item lacks.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.rtl.RtlItemEntity
import com.lanberix.streamline.domain.entity.RtlItem

object RtlItemEntityMapper {

  fun fromList(from: List<RtlItem>, recordId: Int): List<RtlItemEntity> {
    return from.map { from(it, recordId) }
  }

  fun from(from: RtlItem, recordId: Int): RtlItemEntity {
    return RtlItemEntity(
      from.fieldId,
      recordId,
      from.count,
    )
  }
}
