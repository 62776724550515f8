@file:JvmName("CustomFilterMapperKt")

package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.domain.entity.ViewFilterDefault

/**
 * Thin extension over CustomFilterMapper.map. The mapping rules live there.
 */
fun ViewFilterDefault.toCustomFilter(): CustomFilter {
    return CustomFilterMapper.map(this)
}
