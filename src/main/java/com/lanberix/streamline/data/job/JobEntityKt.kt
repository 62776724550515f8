@file:JvmName("JobEntityKt")

package com.lanberix.streamline.data.job

import java.util.UUID

/**
 * UUID.fromString throws IllegalArgumentException if requestId is not a valid UUID.
 */
fun JobEntity.toStoredJob(): StoredJobDefault = StoredJobDefault(
    id = this.id,
    groupId = this.groupId,
    requestId = UUID.fromString(this.requestId),
    hash = this.hash,
)
