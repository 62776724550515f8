/*
 * A ValueCondition with an id plus asc and isNumber flags, naming no field.
 */
package com.lanberix.streamline.domain.entity

data class Order(
    override val id: Int,
    val asc: Boolean,
    val isNumber: Boolean,
) : ValueCondition()
