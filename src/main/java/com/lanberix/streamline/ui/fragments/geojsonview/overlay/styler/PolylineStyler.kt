/*
 * Contract for applying a placemark's stroke properties to a polyline overlay.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler

import org.osmdroid.bonuspack.kml.KmlPlacemark
import org.osmdroid.views.overlay.Polyline

interface PolylineStyler  {

    fun apply(polyline: Polyline, kmlPlacemark: KmlPlacemark)
}
