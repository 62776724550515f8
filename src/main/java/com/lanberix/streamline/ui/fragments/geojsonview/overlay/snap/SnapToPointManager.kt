package com.lanberix.streamline.ui.fragments.geojsonview.overlay.snap

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.DraggableItemizedOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.DraggablePolygon
import java.util.UUID
import kotlin.math.min
import kotlin.math.pow
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

/**
 * Manages snap-to-point behavior for markers and polyline vertices using a spatial index.
 * Provides snapping with vibration feedback and visual indicators.
 */
class SnapToPointManager(
    private val mapView: MapView,
    private var snapEnabled: Boolean = true
) {
    
    companion object {
        private const val SNAP_RADIUS_DP = 40 // Snap radius in dp
        private const val MAX_SNAP_RADIUS_METERS = 1000.0 // Maximum snap distance in meters
        private const val VIBRATION_DURATION_MS = 50L
        private const val EARTH_CIRCUMFERENCE_METERS_AT_EQUATOR = 156543.03392
    }
    
    // Spatial index holding all snap candidates
    private val spatialIndex = SpatialIndex()
    
    /**
     * Calculate dynamic snap radius based on current map zoom level
     */
    private fun calculateSnapRadiusMeters(): Double {
        val zoomLevel = mapView.zoomLevelDouble
        
        // Calculate radius based on fixed pixel size
        val density = mapView.context.resources.displayMetrics.density
        val radiusPixels = SNAP_RADIUS_DP * density
        
        // At zoom 0 this constant is meters per pixel, and each zoom level halves it. At zoom 15
        // that is about 4.78 m/px, so 80 px (40 dp at density 2) gives about 382 m. At zoom 10 it
        // gives about 12,230 m, which the cap below cuts to 1000.
        val metersPerPixel = EARTH_CIRCUMFERENCE_METERS_AT_EQUATOR / 2.0.pow(zoomLevel)
        val pixelBasedRadius = radiusPixels * metersPerPixel
        
        // Cap the radius at MAX_SNAP_RADIUS_METERS
        return min(pixelBasedRadius, MAX_SNAP_RADIUS_METERS)
    }
    
    private var snapIndicator: SnapIndicator? = null
    
    private var snapListener: SnapListener? = null
    
    /**
     * Enable or disable snap-to-point functionality
     */
    fun setSnapEnabled(enabled: Boolean) {
        snapEnabled = enabled
        // Disabling also removes any visible indicator and notifies onSnapEnd.
        if (!enabled) {
            hideSnapIndicator()
        }
    }
    
    /**
     * Set listener for snap events
     */
    fun setSnapListener(listener: SnapListener?) {
        this.snapListener = listener
    }
    
    /**
     * Update the spatial index with all current map points
     */
    fun updateIndex(overlays: List<Overlay>) {
        // The index is fully rebuilt on each call. Overlays of any other type contribute no snap
        // points.
        spatialIndex.clear()
        
        overlays.forEach { overlay ->
            when (overlay) {
                is Marker -> addMarkerToIndex(overlay)
                is Polyline -> addPolylineToIndex(overlay)
                is DraggableItemizedOverlay -> addDraggableItemizedOverlayToIndex(overlay)
                is DraggablePolygon -> addPolygonToIndex(overlay)
            }
        }
    }
    /**
     * Remove all points associated with a specific parent ID
     */
    fun removePointsByParentId(parentId: String) {
        spatialIndex.removePointsByParentId(parentId)
    }
    
    /**
     * Check for snap candidates at the given point and return the best snap point
     */
    fun snapPoint(
        targetPoint: GeoPoint,
        excludeId: String? = null,
        excludeParentId: String? = null
    ): SnapResult {
        // When disabled, the target is returned unchanged and no listener callback fires.
        if (!snapEnabled) {
            return SnapResult(targetPoint, targetPoint, null, false)
        }
        
        // Calculate dynamic snap radius based on current zoom level
        val dynamicSnapRadius = calculateSnapRadiusMeters()
        
        // Use spatial index to find nearest snap point within dynamic snap radius
        val nearestPoint = spatialIndex.findNearestPoint(
            targetPoint, 
            dynamicSnapRadius,
            excludeId,
            excludeParentId
        )
        
        return if (nearestPoint != null) {
            // Show visual indicator and notify listener
            showSnapIndicator(nearestPoint.geoPoint, nearestPoint.type)
            // Fires on every snapped call, not only on the transition into a snap.
            snapListener?.onSnapStart(nearestPoint)
            
            SnapResult(
                snappedPoint = nearestPoint.geoPoint,
                originalPoint = targetPoint,
                snapPoint = nearestPoint,
                isSnapped = true
            )
        } else {
            // Hide indicator when no snap occurs
            hideSnapIndicator()
            snapListener?.onSnapEnd()
            SnapResult(targetPoint, targetPoint, null, false)
        }
    }
    
    /**
     * Hide the snap indicator
     */
    fun hideSnapIndicator() {
        snapIndicator?.let { indicator ->
            indicator.stopAnimation()
            mapView.overlays.remove(indicator)
            // Cleared so the next snap creates a new indicator and vibrates again.
            snapIndicator = null
            mapView.invalidate()
        }
        // This runs even when no indicator existed. A miss in snapPoint reaches onSnapEnd here and
        // again on its own line, so listeners must tolerate repeated onSnapEnd calls.
        snapListener?.onSnapEnd()
    }
    
    /**
     * Show visual indicator at snap point
     */
    private fun showSnapIndicator(geoPoint: GeoPoint, snapType: SpatialIndex.SnapPointType = SpatialIndex.SnapPointType.MARKER) {
        // Captured before the indicator is created, so vibration fires only when it first appears.
        // Moving between candidates while it stays visible does not vibrate again.
        val wasIndicatorVisible = snapIndicator != null
        
        if (snapIndicator == null) {
            snapIndicator = SnapIndicator(mapView)
            // Appended last, so it draws after the overlays already present.
            mapView.overlays.add(snapIndicator!!)
        }
        snapIndicator?.let { indicator ->
            indicator.position = geoPoint
            indicator.setSnapType(snapType)
        }
        mapView.invalidate()
        
        // Trigger vibration only when indicator first appears
        if (!wasIndicatorVisible) {
            triggerSnapVibration()
        }
    }
    
    /**
     * Trigger haptic feedback when snapping occurs
     */
    private fun triggerSnapVibration() {
        // A missing vibrator service or a rejected vibrate call is swallowed, so snapping itself
        // never fails on haptics.
        try {
            val vibrator = mapView.context.getSystemService(android.content.Context.VIBRATOR_SERVICE) as Vibrator
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        VIBRATION_DURATION_MS,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                // Devices below API 26 lack VibrationEffect and need the duration-only overload.
                @Suppress("DEPRECATION")
                vibrator.vibrate(VIBRATION_DURATION_MS)
            }
        } catch (_: Exception) {
            // Silent fail if vibrator not available
        }
    }
    
    /**
     * Add marker to spatial index
     */
    private fun addMarkerToIndex(marker: Marker) {
        val point = marker.position
        // A marker without an id gets a new random id on every rebuild, so excludeId cannot
        // reliably match it.
        val id = marker.id ?: UUID.randomUUID().toString()
        
        spatialIndex.addPoint(
            SpatialIndex.SnapPoint(
                geoPoint = point,
                id = id,
                type = SpatialIndex.SnapPointType.MARKER
            )
        )
    }
    
    /**
     * Add polyline vertices to spatial index
     */
    private fun addPolylineToIndex(polyline: Polyline) {
        val points = polyline.actualPoints
        if (points.isEmpty()) return
        
        val polylineId = polyline.id ?: UUID.randomUUID().toString()
        
        // Add all vertices as snap points
        points.forEachIndexed { index, point ->
            val type = when {
                // With a single vertex, index 0 is both first and last and is typed POLYLINE_END.
                // No segments are then added.
                index == 0 || index == points.size - 1 -> SpatialIndex.SnapPointType.POLYLINE_END
                else -> SpatialIndex.SnapPointType.POLYLINE_VERTEX
            }
            
            spatialIndex.addPoint(
                SpatialIndex.SnapPoint(
                    geoPoint = point,
                    id = "${polylineId}_point_$index",
                    type = type,
                    parentId = polylineId
                )
            )
        }
        
        // Add line segments
        for (i in 0 until points.size - 1) {
            spatialIndex.addLineSegment(
                start = points[i],
                end = points[i + 1],
                parentId = polylineId,
                segmentId = "${polylineId}_segment_$i"
            )
        }
    }
    
    /**
     * Add draggable itemized overlay to spatial index
     */
    private fun addDraggableItemizedOverlayToIndex(overlay: DraggableItemizedOverlay) {
        // Any failure while reading items aborts only this overlay. Points already added from it
        // stay in the index.
        try {
            // A fresh id on every rebuild that is never stored. These items cannot be targeted
            // through removePointsByParentId or excludeParentId, and they leave the index only on
            // the next clear.
            val overlayId = UUID.randomUUID().toString()
            
            // Get all items from the overlay
            overlay.let { itemizedOverlay ->
                val size = itemizedOverlay.size()
                for (i in 0 until size) {
                    val item = itemizedOverlay.getItem(i)
                    // Builds a new GeoPoint from the item's point rather than storing the item's
                    // own object.
                    val point = GeoPoint(item.point)
                    // Items without a uid get a position-based id under this rebuild's overlayId.
                    val itemId = item.uid ?: "${overlayId}_item_$i"
                    
                    spatialIndex.addPoint(
                        SpatialIndex.SnapPoint(
                            geoPoint = point,
                            id = itemId,
                            type = SpatialIndex.SnapPointType.MARKER,
                            parentId = overlayId
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Silent fail
        }
    }
    
    /**
     * Add polygon vertices and edges to spatial index
     */
    private fun addPolygonToIndex(polygon: DraggablePolygon) {
        val points = polygon.points
        if (points.isEmpty()) return
        
        val polygonId = polygon.id ?: UUID.randomUUID().toString()
        
        // Add all vertices as snap points
        points.forEachIndexed { index, point ->
            spatialIndex.addPoint(
                SpatialIndex.SnapPoint(
                    geoPoint = point,
                    id = "${polygonId}_vertex_$index",
                    type = SpatialIndex.SnapPointType.POLYLINE_VERTEX,
                    parentId = polygonId
                )
            )
        }
        
        // Add edges, including the closing edge from the last to the first vertex
        for (i in points.indices) {
            val startPoint = points[i]
            // The modulo wraps the last vertex back to the first. One vertex yields a zero-length
            // edge, and two vertices yield the same edge in both directions.
            val endPoint = points[(i + 1) % points.size]
            
            spatialIndex.addLineSegment(
                start = startPoint,
                end = endPoint,
                parentId = polygonId,
                segmentId = "${polygonId}_edge_$i"
            )
        }
    }
    
    /**
     * Result of a snap operation
     */
    data class SnapResult(
        val snappedPoint: GeoPoint,
        val originalPoint: GeoPoint,
        val snapPoint: SpatialIndex.SnapPoint?,
        val isSnapped: Boolean
    )
    
    /**
     * Listener for snap events
     */
    interface SnapListener {
        fun onSnapStart(snapPoint: SpatialIndex.SnapPoint)
        fun onSnapEnd()
    }
    
    /**
     * Get spatial index statistics
     */
    fun getIndexStats(): String {
        return spatialIndex.getStats()
    }
}
