package com.lanberix.streamline.co.providers

import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.core.exception.StatusException

/**
 * Provider for dashboard list views that can be looked up by alias.
 */
interface CustomViewProvider : CustomResourceProvider<CustomView> {
    /**
     * Provide CustomView objects (dashboard lists) by their internal identifiers.
     *
     * @param viewAlias internal identifier for the view
     * @return fully populated view
     */
    @Throws(StatusException::class)
    fun getView(server: String, coId: Int, viewAlias: String): CustomView
}
