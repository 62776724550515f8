/*
 * Where-condition leaf holding a value as text, with a flag saying whether it is a number.
 */
package com.lanberix.streamline.domain.entity

data class Equality(override val id: Int, val value: String, val isNumber: Boolean) : WhereCondition()
