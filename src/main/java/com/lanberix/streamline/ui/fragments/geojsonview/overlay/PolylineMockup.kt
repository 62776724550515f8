/*
 * Shows a grey copy of a polyline with a white, blue-outlined circle marker on every vertex. The
 * polyline is added before the markers, so the folder draws the markers above the line. A
 * confirmed tap near the final vertex calls onLastPointClick with that point and is consumed; any
 * other tap goes to the folder's children.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import com.lanberix.streamline.R
import com.lanberix.streamline.ui.utils.OSMapUtils
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import java.util.UUID

internal class PolylineMockup(
  private val src: Polyline,
  private val mapView: MapView,
  private val onLastPointClick: ((GeoPoint) -> Unit)? = null
): FolderOverlay() {

  /**
   * Pixel sizes from dimension resources, used for the vertex outline width and circle size.
   */
  private val dp1 = mapView.context.resources.getDimensionPixelSize(R.dimen.dp1)
  private val dp16 = mapView.context.resources.getDimensionPixelSize(R.dimen.dp16)

  /**
   * One drawable shared by every vertex marker.
   */
  private val vertexMarker = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(Color.WHITE)
    setStroke(dp1, Color.rgb(42, 135, 251))
    setSize(dp16, dp16)
  }

  private lateinit var polyline: Polyline
  /**
   * Taken at construction, so src must have at least one point or last() throws.
   */
  private val lastPoint: GeoPoint = src.points.last()

  init {
    addPolyline()
    addMarkers()
  }

  private fun addPolyline(){
    polyline = Polyline().apply {
      outlinePaint.color = Color.rgb(144, 144, 144)
      outlinePaint.strokeWidth = 8f
      setPoints(src.points)
    }
    add(polyline)
  }

  /**
   * Covers indices 0 to size-2, then adds the last point, so each vertex gets one marker in order.
   * With one point the range is empty and only the last is added.
   */
  private fun addMarkers(){
    (0..<src.points.size - 1).forEach { index ->
      val point = src.points[index]
      add(createVertexMarker(point))
    }
    val point = src.points.last()
    add(createVertexMarker(point))
  }

  override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
    // The tap counts as handled even when no callback is set.
    if (isLastPointTapped(e, mapView)){
      onLastPointClick?.invoke(lastPoint)
      return true
    }
    return super.onSingleTapConfirmed(e, mapView)
  }

  private fun isLastPointTapped(e: MotionEvent, mapView: MapView): Boolean {
    // Before layout the projection cannot map pixels, so no tap matches.
    if (!mapView.isLayoutOccurred){
      return false
    }
    // Converts the tap pixel to a map point and hands the hit test to OSMapUtils.insideTouchArea.
    val tapPoint = mapView.projection.fromPixels(e.x.toInt(), e.y.toInt()) as GeoPoint
    return OSMapUtils.insideTouchArea(mapView, tapPoint, lastPoint)
  }


  private fun createVertexMarker(geoPoint: GeoPoint): Marker {
    return Marker(mapView).apply {
      // Each vertex marker gets a fresh random id.
      id = UUID.randomUUID().toString()
      position = geoPoint
      isDraggable = false
      icon = vertexMarker
      infoWindow = null
      // No pan on tap; the centered anchor puts the circle's middle on the vertex.
      setPanToView(false)
      setAnchor(0.5f, 0.5f)
    }
  }
}
