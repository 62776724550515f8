/*
 * Pairs a field id with a count; both are plain integers.
 */
package com.lanberix.streamline.domain.entity

data class RtlItem(
    val fieldId: Int,
    val count: Int
)
