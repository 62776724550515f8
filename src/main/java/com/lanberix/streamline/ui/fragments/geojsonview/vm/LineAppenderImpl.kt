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
   * This is built on each read around the live points list, so a later append or reset changes its
   * points.
   */
  override val polyline: GeoPolyline
    get() = GeoPolyline(id, points)
}
