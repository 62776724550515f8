@file:JvmName("FieldMapperKt")

package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.field.CFArrayType
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.entity.EnumType
import com.lanberix.streamline.domain.entity.Field
import com.lanberix.streamline.domain.entity.FieldType

/**
 * These extensions delegate to the mapper objects, so Kotlin and Java callers of FieldMapperKt
 * share one mapping.
 */
fun CField.toDomain(): Field {
    return FieldMapper.fromCustomField(this)
}

fun CFType.toDomain(): FieldType {
    return FieldTypeMapper.map(this)
}

fun CFArrayType.toDomain(): EnumType {
    return EnumSubtypeMapper.map(this)
}
