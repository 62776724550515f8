/*
 * WhereCondition subtype pairing an alias, operator string and untyped value.
 */
package com.lanberix.streamline.domain.entity

data class AliasCondition(
    override val id: Int,
    val alias: String,
    val operator: String,
    val value: Any,
) : WhereCondition()
