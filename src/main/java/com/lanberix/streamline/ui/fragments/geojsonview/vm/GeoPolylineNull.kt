/*
 * Shared polyline with id "null" and no points; the toggles assign it to clear the line preview.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

object GeoPolylineNull : GeoPolyline(
  id = "null",
  points = listOf()
)
