/*
 * A stored job record and its conversion to StoredJobDefault.
 */
package com.lanberix.streamline.data.job

import org.apache.commons.lang3.builder.HashCodeBuilder
import java.util.UUID

data class JobEntity(
    val id: Int,
    val groupId: Int,
    val requestId: String,
    val hash: Long
) {
    /**
     * Combines id and groupId into one hash value, computed once at construction.
     */
    var tableId = HashCodeBuilder().append(id).append(groupId).build()
}

/**
 * UUID.fromString throws IllegalArgumentException when requestId is not a valid UUID string.
 */
fun JobEntity.toStoredJob(): StoredJobDefault = StoredJobDefault(
    id = this.id,
    groupId = this.groupId,
    requestId = UUID.fromString(this.requestId),
    hash = this.hash,
)
