/*
 * Holds one aliased string value plus a translated flag.
 */
package com.lanberix.streamline.domain.entity.serialized

data class DynamicParameterDataAttribute(
    val alias: String,
    val value: String,
    val translated: Boolean
)
