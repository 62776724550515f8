/*
 * Keeps records of scheduled jobs by id and group id, with request UUID and hash.
 */
package com.lanberix.streamline.data.job

import java.util.UUID

interface JobsStorage {

    fun get(id: Int, groupId: Int): StoredJob

    fun contains(id: Int, groupId: Int): Boolean

    fun add(id: Int, groupId: Int, requestId: UUID, hash: Long)

    fun remove(id: Int, groupId: Int): StoredJob?

    fun removeGroup(groupId: Int)

    fun clear()
}
