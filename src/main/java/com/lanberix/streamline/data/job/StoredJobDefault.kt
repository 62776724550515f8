/*
 * Immutable holder for the four StoredJob values, with equality compared over all of them.
 */
package com.lanberix.streamline.data.job

import java.util.UUID

data class StoredJobDefault(
    override val id: Int,
    override val groupId: Int,
    override val requestId: UUID,
    override val hash: Long
) : StoredJob
