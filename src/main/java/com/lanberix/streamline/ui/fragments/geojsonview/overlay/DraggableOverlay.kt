/*
 * Lets an overlay report whether it may be dragged.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

interface DraggableOverlay {

    fun isDraggable(): Boolean

}
