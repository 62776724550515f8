package com.lanberix.streamline.co.providers

import com.lanberix.streamline.co_core.CustomViewHeader

/**
 * Marking a header unreliable keeps it cached and only clears its reliable flag.
 */
interface CustomViewHeaderProvider : CustomResourceProvider<CustomViewHeader> {
    /**
     * Mark all cached views headers belonging to an SL instance as unreliable
     *
     * @param server server url
     * @param coId current CO id
     */
    fun markViewsUnreliable(server: String, coId: Int)

    /**
     * Mark a specific view as unreliable
     *
     * @param server server url of the sl instance that this view belongs to
     * @param coId id of the current CO
     * @param viewId id of the view to be marked as unreliable
     */
    fun markViewUnreliable(server: String, coId: Int, viewId: Int)
}
