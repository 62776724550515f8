package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.domain.entity.ViewFilterDefault

object ViewFilterMapper {

    fun mapNullable(customFilter: CustomFilter?): ViewFilterDefault {
        // A null filter yields id 0 and an empty condition rather than null.
        return customFilter?.let { map(it) } ?: ViewFilterDefault(0, "")
    }

    fun map(customFilter: CustomFilter): ViewFilterDefault = ViewFilterDefault(
        id = customFilter.id,
        condition = customFilter.condition ?: ""
    )

}

fun CustomFilter.toDomain(): ViewFilterDefault = ViewFilterMapper.map(this)
