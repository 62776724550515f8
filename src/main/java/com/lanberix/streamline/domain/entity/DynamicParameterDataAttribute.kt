/*
 * Immutable pair of an alias and a string value, plus a boolean translated flag.
 */
package com.lanberix.streamline.domain.entity

data class DynamicParameterDataAttribute(
    val alias: String,
    val value: String,
    val translated: Boolean
)
