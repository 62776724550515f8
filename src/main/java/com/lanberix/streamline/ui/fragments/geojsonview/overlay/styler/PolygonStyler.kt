/*
 * Contract for applying a placemark's style properties to a polygon overlay's outline and fill.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler

import org.osmdroid.bonuspack.kml.KmlPlacemark
import org.osmdroid.views.overlay.Polygon

interface PolygonStyler {

    fun apply(polygon: Polygon, kmlPlacemark: KmlPlacemark)
}
