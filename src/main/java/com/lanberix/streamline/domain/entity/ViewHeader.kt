/*
 * Immutable data class holding header identifiers, a server string, two Long timestamps and its
 * ViewGroup list.
 */
package com.lanberix.streamline.domain.entity

data class ViewHeader(
    val id: Int,
    val coId: Int,
    val server: String,
    val count: Int,
    val lastUpdateTime: Long,
    val lastSyncTime: Long,
    val groups: List<ViewGroup>
)
