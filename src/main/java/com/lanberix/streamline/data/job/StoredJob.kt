/*
 * Identifies a job by request UUID together with its group, id and hash.
 */
package com.lanberix.streamline.data.job

import java.util.UUID

interface StoredJob {
    val requestId: UUID
    val groupId : Int
    val id: Int
    val hash: Long
}
