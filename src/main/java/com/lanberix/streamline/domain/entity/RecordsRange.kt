/*
 * Wraps a list of record ids as a where-condition with its own id.
 */
package com.lanberix.streamline.domain.entity

data class RecordsRange(
    override val id: Int,
    val recordsIds: List<Int>
): WhereCondition()
