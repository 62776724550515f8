/*
 * An overlay item with a draggable flag, which either constructor sets. onDetach sends its marker
 * drawable to the shared BitmapPool for asynchronous recycling, then drops the reference.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import org.osmdroid.api.IGeoPoint
import org.osmdroid.tileprovider.BitmapPool
import org.osmdroid.views.overlay.OverlayItem

class DraggableOverlayItem: OverlayItem, DraggableOverlay {

    /**
     * False until a constructor assigns the passed value.
     */
    private var isDraggable = false
    override fun isDraggable(): Boolean {
        return isDraggable
    }

    constructor(uid: String?, title: String?, description: String?, point: IGeoPoint?, draggable: Boolean) : super(uid, title, description, point) { isDraggable = draggable }
    constructor(title: String?, snippet: String?, point: IGeoPoint?, draggable: Boolean) : super(title, snippet, point) { isDraggable = draggable }

    fun onDetach() {
        BitmapPool.getInstance().asyncRecycle(mMarker)
        mMarker = null
    }
}
