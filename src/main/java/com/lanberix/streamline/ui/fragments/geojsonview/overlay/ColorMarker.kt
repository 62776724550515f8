package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.graphics.Color

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Extend the native OsmdroidMap Marker class to also have an "iconColor" var
 * that can be set by the user.
 */
open class ColorMarker(map: MapView, isDraggable: Boolean = false): Marker(map), DraggableOverlay {

    var iconColor : Int = DEFAULT_ICON_COLOR


    init {
        // Sets osmdroid's own drag flag, so Marker's isDraggable() also fulfils DraggableOverlay.
        mDraggable = isDraggable
    }


    companion object {
        const val DEFAULT_ICON_COLOR = Color.BLUE
    }

}
