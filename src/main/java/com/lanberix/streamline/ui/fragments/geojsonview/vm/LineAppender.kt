/*
 * Contract for collecting a line's latitude/longitude points, clearing them on reset, and exposing
 * them as a polyline.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.data.record.repository.GeoPoint

interface LineAppender {
  val id: String
  val polyline: GeoPolyline
  val points: MutableList<GeoPoint>

  fun append(latitude: Double, longitude: Double)

  fun reset()

  fun hasPolyline(): Boolean
}
