/*
 * Immutable view record holding identifiers, a server, a count, two timestamps and its groups.
 */
package com.lanberix.streamline.domain.entity.serialized

data class ViewHeader(
    val id: Int,
    val coId: Int,
    val server: String,
    val count: Int,
    val lastUpdateTime: Long,
    val lastSyncTime: Long,
    val groups: List<ViewGroup>
)
