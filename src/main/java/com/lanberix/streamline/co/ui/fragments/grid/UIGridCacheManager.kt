/*
 * Declares a cache of built grid views keyed by three ids. It can be cleared per first id, or per
 * first and second id, and it checks entries against a supplied data map.
 */
package com.lanberix.streamline.co.ui.fragments.grid

import android.view.View
import com.lanberix.streamline.co_core.CustomView

interface UIGridCacheManager {
    fun getCachedView(coId: Int, viewId: Int, ciId: Int): View?
    fun cacheView(coId: Int, viewId: Int, ciId: Int, view: View)
    fun clearCacheFor(coId: Int)
    fun clearCacheFor(coId: Int, viewId: Int)
    fun setDataCacheProvider(provider: () -> Map<Int, Map<Int, CustomView>>)
}
