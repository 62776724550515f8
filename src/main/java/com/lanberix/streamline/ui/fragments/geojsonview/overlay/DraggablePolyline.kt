/*
 * An osmdroid Polyline whose draggable flag is fixed at construction and false by default.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import org.osmdroid.views.overlay.Polyline

class DraggablePolyline(
    private val isDraggable: Boolean = false
): Polyline(), DraggableOverlay {

    override fun isDraggable(): Boolean = this.isDraggable

}
