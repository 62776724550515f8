/*
 * Immutable record pairing an id with a count.
 */
package com.lanberix.streamline.domain.entity

data class FlexibleItem(val id: Int, val count: Int)
