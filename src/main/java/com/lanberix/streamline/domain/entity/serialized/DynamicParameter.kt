/*
 * Mutable data class pairing a parameter's current, previous and default values with optional
 * nested data rows.
 */
package com.lanberix.streamline.domain.entity.serialized

import com.lanberix.streamline.domain.entity.FieldType

data class DynamicParameter(
    var id: Int,
    var alias: String,
    var fieldType: FieldType,
    var value: String?,
    var oldValue: String?,
    var defaultValue: String?,
    var data: List<DynamicParameterData>?
)
