/*
 * An osmdroid Polygon whose draggable flag is fixed at construction and false by default.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import org.osmdroid.views.overlay.Polygon

class DraggablePolygon(
    private val isDraggable: Boolean = false
) : Polygon(), DraggableOverlay {

    override fun isDraggable(): Boolean { return this.isDraggable }
}
