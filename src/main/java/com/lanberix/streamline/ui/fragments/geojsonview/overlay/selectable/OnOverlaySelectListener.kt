/*
 * Receives raw overlay taps and long presses together with the map point and view, plus
 * deselection; the two flags let the receiver turn off selection or long clicks.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable

import org.osmdroid.api.IGeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

interface OnOverlaySelectListener {
    val canSelectFeature: Boolean

    val isLongClickable: Boolean

    fun onSelect(overlay: Overlay, point: IGeoPoint, mapView: MapView)

    fun onDeselect(mapView: MapView)

    fun onLongPress(overlay: Overlay, point: IGeoPoint, mapView: MapView)
}
