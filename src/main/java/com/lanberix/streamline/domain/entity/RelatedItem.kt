/*
 * Pairs an item id with a count and a view header that may be null.
 */
package com.lanberix.streamline.domain.entity

import com.lanberix.streamline.domain.entity.serialized.ViewHeader

data class RelatedItem(
    val id: Long,
    val count: Int,
    val viewHeader: ViewHeader?
)
