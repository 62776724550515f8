/*
 * Declares a suspending view cache fetch that returns its result wrapped in LCE.
 */
package com.lanberix.streamline.data.map_co2.api

import com.lanberix.streamline.domain.base.LCE

interface ViewCacheApi {
    suspend fun getViewCache(server: String, params: ViewCacheRequestParams): LCE<ViewCacheResponse>
}
