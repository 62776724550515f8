/*
 * A ValueCondition that names a field, its FieldType and the asc flag.
 */
package com.lanberix.streamline.domain.entity

data class OrderByField(
    override val id: Int,
    val fieldName: String,
    val fieldType: FieldType,
    val asc: Boolean
) : ValueCondition()
