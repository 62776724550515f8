/*
 * Declares a cache of CustomView objects looked up by view, cleared by a view's coID or by a coID
 * directly, and exposing a related UI grid cache.
 */
package com.lanberix.streamline.manager

import com.lanberix.streamline.co.ui.fragments.grid.UIGridCacheManager
import com.lanberix.streamline.co_core.CustomView

interface GridCacheManager {
    fun getCachedView(view: CustomView?): CustomView?
    fun cacheView(view: CustomView?)
    fun clearCacheFor(view: CustomView?)
    fun clearCacheFor(coID: Int)
    val uiCache: UIGridCacheManager
}
