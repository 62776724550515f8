package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.data.record.repository.GeoPoint

import java.util.UUID

class LineAppenderImpl : LineAppender {
  override var id: String = UUID.randomUUID().toString()
    private set
  override val points: MutableList<GeoPoint> = mutableListOf()

  override fun append(latitude: Double, longitude: Double) {
    points += GeoPoint(latitude, longitude)
  }

  /**
   * Each reset draws a new id, so every stored line gets its own.
   */
  override fun reset() {
    id = UUID.randomUUID().toString()
    points.clear()
  }

  override fun hasPolyline(): Boolean = points.isNotEmpty()

  /**
   * This is built on each read from a copy of the points, so a later append or reset leaves it
   * unchanged.
   */
  override val polyline: GeoPolyline
    get() = GeoPolyline(id, points.toList())
}
