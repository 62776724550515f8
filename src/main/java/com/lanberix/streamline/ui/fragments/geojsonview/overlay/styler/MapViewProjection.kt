/*
 * Lets the marker styler convert meters to pixels through the map view's current projection.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler

import com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker.MapProjection
import org.osmdroid.views.MapView

class MapViewProjection(private val mapView: MapView) : MapProjection {

    override fun metersToPixels(meters: Float): Float =
        mapView.projection.metersToPixels(meters)
}
