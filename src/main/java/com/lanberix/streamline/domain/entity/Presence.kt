/*
 * A WhereCondition with a list of string values and an allowNoValue flag.
 */
package com.lanberix.streamline.domain.entity

data class Presence(
    override val id: Int,
    val values: List<String>,
    val allowNoValue: Boolean,
) : WhereCondition()
