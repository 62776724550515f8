/*
 * Like Nullable, but adds an alias string next to the isNull flag.
 */
package com.lanberix.streamline.domain.entity

data class NullableCondition(
    override val id: Int,
    val alias: String,
    val isNull: Boolean,
) : WhereCondition()
