/*
 * Keeps cloned CustomView instances in a two-level concurrent map keyed first by coID and then by
 * view id, and shares that map with a UI grid cache. Clearing a coID drops both its data entries
 * and its UI cache entries.
 */
package com.lanberix.streamline.manager

import com.lanberix.common.injector.Global
import com.lanberix.streamline.co.ui.fragments.grid.UIGridCacheManager
import com.lanberix.streamline.co.ui.fragments.grid.UIGridCacheManagerImpl
import com.lanberix.streamline.co_core.CustomView

import java.util.concurrent.ConcurrentHashMap

@Global
public class GridCacheManagerImpl : GridCacheManager {

    private val viewsCache = ConcurrentHashMap<Int, ConcurrentHashMap<Int, CustomView>>()

    override fun getCachedView(view: CustomView?): CustomView? {
        return if (view != null) {
            // Yields null for a null view, a null coID or a view that was never cached.
            getCoCache(view.getCoID())?.get(view.getId())
        } else {
            null
        }
    }

    override fun cacheView(view: CustomView?) {
        if (view != null) {
            // Stores the result of clone(), not the caller's instance; a null coID fails in
            // requireNotNull.
            getOrCreateCoCache(view.getCoID())
                .put(view.getId(), view.clone())
        }
    }

    override fun clearCacheFor(view: CustomView?) {
        if (view != null) {
            // Drops every cached view of that coID, not just this one.
            clearCacheFor(view.getCoID())
        }
    }

    override fun clearCacheFor(coID: Int) {
        viewsCache.remove(coID)
        uiCache.clearCacheFor(coID)
    }

    private fun getCoCache(coID: Int?): ConcurrentHashMap<Int, CustomView>? {
        return coID?.let { viewsCache[it] }
    }

    private fun getOrCreateCoCache(coID: Int?): ConcurrentHashMap<Int, CustomView> {
        requireNotNull(coID) { "coID cannot be null" }
        return viewsCache.computeIfAbsent(coID) { ConcurrentHashMap<Int, CustomView>() }
    }

    /*-------------------------------
     * UI Cache logic
     * ----------------------------*/

    /**
     * UI cache that reads its data from [viewsCache].
     */
    override val uiCache: UIGridCacheManager = UIGridCacheManagerImpl().apply {
        // The provider returns the live map, so the UI cache reads the current contents rather
        // than a snapshot.
        setDataCacheProvider { viewsCache }
    }

}
