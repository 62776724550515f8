/*
 * Maps ViewGroup entries to CustomViewGroup objects by copying id, count and name and turning each
 * group's records into light instances.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomViewGroup
import com.lanberix.streamline.domain.entity.serialized.ViewGroup

object CustomViewGroupMapper {

    fun fromViewGroupsList(from: List<ViewGroup>): ArrayList<CustomViewGroup> {
        // Presized to the input count, with group order kept.
        val fullList = ArrayList<CustomViewGroup>(from.size)
        from.forEach { fullList.add(fromViewGroup(it)) }
        return fullList
    }

    fun fromViewGroup(from: ViewGroup): CustomViewGroup {
        return CustomViewGroup().apply {
            id = from.id
            count = from.count
            name = from.name
            // The records are IdTime pairs, so each instance carries only its id and time, not
            // full record data.
            instances = CustomInstanceMapper.fromIdTimesList(from.records)
        }
    }

}
