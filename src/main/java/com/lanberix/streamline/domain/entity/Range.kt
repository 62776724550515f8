/*
 * Range condition with min and max bounds, both held as strings.
 */
package com.lanberix.streamline.domain.entity

data class Range(
    override val id: Int,
    val min: String,
    val max: String,
    val isNumber: Boolean
) : WhereCondition()
