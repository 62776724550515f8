/*
 * Pairs an id with a condition kept as raw text.
 */
package com.lanberix.streamline.domain.entity

data class ViewFilterDefault(
    val id: Int,
    val condition: String
)
