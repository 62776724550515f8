/*
 * Converts core CField objects into domain Field objects, choosing the factory by the field's
 * runtime class and then copying the properties all fields share. The extension functions here
 * route CField, CFType and CFArrayType conversions through the mapper objects.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.field.CFArray
import com.lanberix.streamline.co_core.field.CFArrayType
import com.lanberix.streamline.co_core.field.CFDateTime
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.entity.EnumType
import com.lanberix.streamline.domain.entity.Field
import com.lanberix.streamline.domain.entity.FieldFactory
import com.lanberix.streamline.domain.entity.FieldType

object FieldMapper {
    fun fromList(from: List<CField>): List<Field> {
        return from.map { x -> fromCustomField(x) }
    }

    fun fromCustomField(from: CField): Field {
        val field =
            when (from) {
                is CFDateTime -> {
                    // Date-time fields get a date field, and a null isOnlyDate counts as false.
                    FieldFactory.createDate().apply {
                        this.onlyDate = from.isOnlyDate == true
                    }
                }

                is CFArray -> {
                    // Array fields become enum fields, and a null multiselect counts as false.
                    FieldFactory.createEnum().apply {
                        this.subType = from.subType.toDomain()
                        this.multiselect = from.multiselect == true
                    }
                }

                else -> {
                    // Any other subclass uses its own type, with a null type mapped to UNKNOWN.
                    val fieldType = FieldTypeMapper.mapNullable(from.type)
                    FieldFactory.createDefault(fieldType)
                }
            }

        field.id = from.id
        field.alias = from.alias
        // A null value or defaultValue is stored as an empty string.
        field.value = from.value.orEmpty()
        field.defaultValue = from.defaultValue.orEmpty()
        return field
    }
}

fun CField.toDomain(): Field {
    return FieldMapper.fromCustomField(this)
}

fun CFType.toDomain(): FieldType {
    return FieldTypeMapper.map(this)
}

fun CFArrayType.toDomain(): EnumType {
    return EnumSubtypeMapper.map(this)
}
