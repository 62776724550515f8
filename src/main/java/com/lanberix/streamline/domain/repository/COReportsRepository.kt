/*
 * Reports looked up by alias: checks for a local copy, reads it, or syncs it from a server, with
 * results wrapped in LCE.
 */
package com.lanberix.streamline.domain.repository

import com.lanberix.streamline.domain.base.LCE

interface COReportsRepository {
    fun init()

    suspend fun isLocalExists(alias: String): Boolean
    suspend fun get(alias: String): LCE<COReport>

    suspend fun sync(server: String, alias: String): LCE<COReport>
}
