/*
 * Caches views in a three-level map keyed by coId, viewId and ciId, and uses the provider's data
 * map to decide what may be stored or returned. Until setDataCacheProvider is called, nothing is
 * stored and every lookup returns null.
 */
package com.lanberix.streamline.co.ui.fragments.grid

import android.view.View
import com.lanberix.streamline.co_core.CustomView
import java.util.concurrent.ConcurrentHashMap

class UIGridCacheManagerImpl : UIGridCacheManager {

    /**
     * ConcurrentHashMap at each level lets computeIfAbsent create missing levels atomically.
     */
    private val viewsCache = ConcurrentHashMap<Int, ConcurrentHashMap<Int, ConcurrentHashMap<Int, View>>>()
    private var dataCacheProvider: (() -> Map<Int, Map<Int, CustomView>>)? = null

    override fun setDataCacheProvider(provider: () -> Map<Int, Map<Int, CustomView>>) {
        dataCacheProvider = provider
    }

    override fun getCachedView(coId: Int, viewId: Int, ciId: Int): View? {
        // A miss in the data cache drops every cached view for this coId and viewId, not only the
        // one for this ciId.
        if (!isInstanceInDataCache(coId, viewId, ciId)) {
            clearCacheFor(coId, viewId)
            return null
        }

        return viewsCache[coId]?.get(viewId)?.get(ciId)
    }

    override fun cacheView(coId: Int, viewId: Int, ciId: Int, view: View) {
        // Views for instances missing from the data cache are not stored.
        if (isInstanceInDataCache(coId, viewId, ciId)) {
            viewsCache
                .computeIfAbsent(coId) { ConcurrentHashMap() }
                .computeIfAbsent(viewId) { ConcurrentHashMap() }[ciId] = view
        }
    }

    override fun clearCacheFor(coId: Int) {
        viewsCache.remove(coId)
    }

    override fun clearCacheFor(coId: Int, viewId: Int) {
        viewsCache[coId]?.remove(viewId)
    }

    private fun isInstanceInDataCache(coId: Int, viewId: Int, ciId: Int): Boolean {
        val cache = dataCacheProvider?.invoke() ?: return false
        // Comparing with true makes any missing level or null id list count as absent.
        return cache[coId]?.get(viewId)?.allInstancesIds?.contains(ciId) == true
    }
}
