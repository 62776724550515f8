/*
 * A Marker that also carries its map view, its owning itemized overlay and the item it stands for.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.OverlayItem

data class ItemizedMarker(val mapView: MapView, val parent: DraggableItemizedOverlay, var item: OverlayItem) :
    Marker(mapView) {
}
