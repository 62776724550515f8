/*
 * Mutable record of a typed parameter with current, previous and default values plus optional
 * nested data.
 */
package com.lanberix.streamline.domain.entity

data class DynamicParameter(
    var id: Int,
    var alias: String,
    var fieldType: FieldType,
    var value: String?,
    var oldValue: String?,
    var defaultValue: String?,
    var data: List<DynamicParameterData>?
)
