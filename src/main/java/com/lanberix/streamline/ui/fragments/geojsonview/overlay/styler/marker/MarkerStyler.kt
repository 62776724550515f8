/*
 * Contract for styling osmdroid markers from KML placemarks, with a projection setter and resource
 * release.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker

import org.osmdroid.bonuspack.kml.KmlPlacemark
import org.osmdroid.views.overlay.Marker

interface MarkerStyler {

    fun setMapProjection(projection: MapProjection)

    fun apply(marker: Marker, kmlPlacemark: KmlPlacemark)

    fun release()
}
