/*
 * Named group with a count and its IdTime records; id accepts any type.
 */
package com.lanberix.streamline.domain.entity.serialized

import com.lanberix.streamline.domain.entity.IdTime

data class ViewGroup(
    val id: Any?,
    val name: String,
    val count: Int,
    val records: List<IdTime>
)
