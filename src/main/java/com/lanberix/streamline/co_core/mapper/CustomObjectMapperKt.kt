@file:JvmName("CustomObjectMapperKt")

package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.domain.entity.ModelDefault

/**
 * Thin extension over CustomObjectMapper.map.
 */
fun ModelDefault.toCustomObject(): CustomObject {
    return CustomObjectMapper.map(this)
}
