/*
 * Draws a filled circle at a marker's current screen position on every map redraw, as a highlight
 * under or over that marker. The position comes from the marker's item point when the marker is an
 * ItemizedMarker that has one, and otherwise from the marker's own position.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import androidx.annotation.ColorInt
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

class MarkerHighlightOverlay(
  private val src: Marker,
  private val radius: Int,
  @ColorInt
  private val colorArg: Int
) : Overlay() {
  private val highlightPaint = Paint().apply {
    isAntiAlias = true
    style = Paint.Style.FILL
    strokeWidth = 5f
    color = colorArg
  }
  /**
   * Reused on every draw: toPixels writes the projected coordinates into this point instead of
   * allocating a new one.
   */
  private val screenPoint = Point()

  override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
    super.draw(canvas, mapView, shadow)

    // When the item or its point is null, the safe-call chain falls back to src.position.
    val markerPosition =
      (src as? ItemizedMarker)?.item?.point ?: src.position
    mapView.projection.toPixels(markerPosition, screenPoint)

    // Manually draw a filled circle at the marker position
    canvas.drawCircle(
      screenPoint.x.toFloat(),
      screenPoint.y.toFloat(),
      radius * 0.9f,
      highlightPaint
    )
  }
}
