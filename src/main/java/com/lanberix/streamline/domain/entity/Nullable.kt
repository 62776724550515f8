/*
 * A WhereCondition with an id and an isNull flag but no alias.
 */
package com.lanberix.streamline.domain.entity

data class Nullable(
    override val id: Int,
    val isNull: Boolean,
) : WhereCondition()
