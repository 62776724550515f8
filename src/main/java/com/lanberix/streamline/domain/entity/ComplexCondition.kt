/*
 * Where-condition node with a fixed left value condition and a reassignable, optional sign and
 * right side.
 */
package com.lanberix.streamline.domain.entity

data class ComplexCondition(
    override val id: Int,
    val left: ValueCondition,
    var sign: ConditionSign?,
    var right: ValueCondition?
) : WhereCondition()
