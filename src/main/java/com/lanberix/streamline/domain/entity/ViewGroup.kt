/*
 * Immutable data class pairing a name, id and count with a list of IdTime records.
 */
package com.lanberix.streamline.domain.entity

data class ViewGroup(
    val id: Any?,
    val name: String,
    val count: Int,
    val records: List<IdTime>
)
