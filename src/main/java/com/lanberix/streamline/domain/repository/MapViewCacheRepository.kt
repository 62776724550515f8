/*
 * Declares suspending reads and writes of a cached JSON string per server and view, with
 * record-scoped variants also keyed by recordId and embeddedCoId.
 */
package com.lanberix.streamline.domain.repository

import com.lanberix.streamline.domain.base.LCE

interface MapViewCacheRepository {

  /**
   * The result wraps the cached string and a flag in LCE; the flag's meaning is left to the
   * implementation.
   */
  suspend fun getCache(server: String, coId: Int, viewId: Int): LCE<Pair<String, Boolean>>

  suspend fun getCacheByRecord(
      server: String, coId: Int, viewId: Int, recordId: Int, embeddedCoId: Int
  ): LCE<Pair<String, Boolean>>

  suspend fun updateCache(server: String, viewId: Int, jsonString: String)

  suspend fun updateCacheByRecord(server: String, viewId: Int, recordId: Int, embeddedCoId: Int, jsonString: String)

  /**
   * The Long is nullable, so callers must handle the case where no time is returned.
   */
  suspend fun getCacheSyncTime(server: String, coId: Int, viewId: Int, recordId: Int, embeddedCoId: Int): Long?
}
