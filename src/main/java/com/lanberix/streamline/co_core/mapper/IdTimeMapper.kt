/*
 * Maps core instances to domain IdTime values that hold each instance's id and time; the list form
 * maps the items one at a time.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.domain.entity.IdTime

object IdTimeMapper {

    fun fromCustomInstancesList(from: List<CustomInstance>): List<IdTime> {
        return from.map { fromCustomInstance(it) }
    }

    fun fromCustomInstance(from: CustomInstance): IdTime {
        return IdTime(from.getID(), from.time)
    }
}
