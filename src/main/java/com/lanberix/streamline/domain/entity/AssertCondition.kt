/*
 * A WhereCondition variant holding a fixed boolean alongside its id.
 */
package com.lanberix.streamline.domain.entity

data class AssertCondition(
    override val id: Int,
    val value: Boolean
) : WhereCondition()
