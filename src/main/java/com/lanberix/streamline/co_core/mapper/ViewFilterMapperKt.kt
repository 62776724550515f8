@file:JvmName("ViewFilterMapperKt")

package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.domain.entity.ViewFilterDefault

/**
 * Extension form of ViewFilterMapper.map, exposed to Java under the class name ViewFilterMapperKt.
 */
fun CustomFilter.toDomain(): ViewFilterDefault = ViewFilterMapper.map(this)
