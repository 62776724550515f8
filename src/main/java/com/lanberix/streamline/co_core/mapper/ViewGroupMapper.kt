/*
 * Maps CustomViewGroup objects, singly or as a list kept in input order, to serialized ViewGroup
 * values, whose records come from each group's instances through IdTimeMapper.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomViewGroup
import com.lanberix.streamline.domain.entity.serialized.ViewGroup

object ViewGroupMapper {

    fun fromCustomViewGroupsList(from: List<CustomViewGroup>): List<ViewGroup> {
        return from.map { fromCustomViewGroup(it) }
    }

    fun fromCustomViewGroup(from: CustomViewGroup): ViewGroup {
        return ViewGroup(
            id = from.id,
            name = from.name,
            count = from.count,
            records = IdTimeMapper.fromCustomInstancesList(from.instances)
        )
    }
}
