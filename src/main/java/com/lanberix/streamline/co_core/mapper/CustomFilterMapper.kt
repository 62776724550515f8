/*
 * Builds a CustomFilter from a ViewFilterDefault by copying its id and condition, with an
 * extension function that delegates to the same mapper.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.domain.entity.ViewFilterDefault

object CustomFilterMapper {

    fun map(viewFilter: ViewFilterDefault): CustomFilter {
        return CustomFilter().apply {
            id = viewFilter.id
            condition = viewFilter.condition
        }
    }

}

fun ViewFilterDefault.toCustomFilter(): CustomFilter {
    return CustomFilterMapper.map(this)
}
