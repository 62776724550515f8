/*
 * Copies a serialized ViewHeader into a new CustomViewHeader field by field, and maps a null
 * header to null.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomViewHeader
import com.lanberix.streamline.domain.entity.serialized.ViewHeader

object CustomViewHeaderMapper {
    fun fromViewHeader(from: ViewHeader?): CustomViewHeader? {
        if (from == null) return null
        val result = CustomViewHeader()
        result.id = from.id
        result.coID = from.coId
        result.server = from.server
        result.count = from.count
        result.lastSyncTime = from.lastSyncTime
        result.lastUpdateTime = from.lastUpdateTime
        // Groups are not copied as they are; the list is converted through CustomViewGroupMapper.
        result.groups = CustomViewGroupMapper.fromViewGroupsList(from.groups)
        return result
    }
}
