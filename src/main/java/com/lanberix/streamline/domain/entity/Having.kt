/*
 * ValueCondition pairing a field name with an operator string and an untyped value, all under one
 * id.
 */
package com.lanberix.streamline.domain.entity

data class Having(
    override val id: Int,
    val fieldName: String,
    val operator: String,
    val value: Any
) : ValueCondition()
