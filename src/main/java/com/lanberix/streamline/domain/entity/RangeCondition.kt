/*
 * Condition that matches an alias against a list of values, with wholeValue off by default.
 */
package com.lanberix.streamline.domain.entity

data class RangeCondition(
    override val id: Int,
    val alias: String,
    val values: List<Any>,
    val contains: Boolean,
    val wholeValue: Boolean = false
) : WhereCondition()
