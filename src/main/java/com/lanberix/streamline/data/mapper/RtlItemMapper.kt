package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.dao.rtl.RtlItemEntity
import com.lanberix.streamline.data.record.api.ReferencesCountResponse
import com.lanberix.streamline.domain.entity.RtlItem

object RtlItemMapper {

  fun fromList(from: List<RtlItemEntity>): List<RtlItem> {
    return from.map { from(it) }
  }

  /**
   * The entity's owning record id is dropped; only field id and count carry over.
   */
  fun from(from: RtlItemEntity): RtlItem {
    return RtlItem(
      from.fieldId,
      from.count,
    )
  }

  /**
   * A record sent without reference_to_list (Gson leaves the list null) maps to an empty list.
   */
  fun fromResponses(responses: List<ReferencesCountResponse>?): List<RtlItem> =
    responses?.map { RtlItem(it.fieldId, it.count) } ?: emptyList()
}
