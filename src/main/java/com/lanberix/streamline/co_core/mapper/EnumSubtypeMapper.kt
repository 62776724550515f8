/*
 * Maps each array-field subtype onto the domain enum type: INT_VALUE to INT and STRING_VALUE to
 * STRING.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.field.CFArrayType
import com.lanberix.streamline.domain.entity.EnumType

object EnumSubtypeMapper {
    fun map(coreFieldType: CFArrayType): EnumType {
        return when (coreFieldType) {
            CFArrayType.INT_VALUE -> EnumType.INT
            CFArrayType.STRING_VALUE -> EnumType.STRING
        }
    }
}
