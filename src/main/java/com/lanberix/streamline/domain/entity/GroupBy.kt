/*
 * Immutable ValueCondition carrying an id and the name of a field.
 */
package com.lanberix.streamline.domain.entity

data class GroupBy(override val id: Int, val fieldName: String): ValueCondition()
