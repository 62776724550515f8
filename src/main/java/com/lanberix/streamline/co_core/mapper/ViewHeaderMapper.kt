/*
 * Converts a nullable CustomViewHeader into a serialized ViewHeader, passing null straight
 * through, copying the header's scalar fields and handing its groups to ViewGroupMapper.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomViewHeader
import com.lanberix.streamline.domain.entity.serialized.ViewHeader

object ViewHeaderMapper {

    fun fromCustomViewHeader(from: CustomViewHeader?): ViewHeader? {
        // Inside run the header is the receiver, so the unqualified names below read its
        // properties.
        return from?.run {
            ViewHeader(
                id = id,
                coId = coID,
                server = server,
                count = count,
                lastUpdateTime = lastUpdateTime,
                lastSyncTime = lastSyncTime,
                groups = ViewGroupMapper.fromCustomViewGroupsList(this.groups)
            )
        }
    }
}
