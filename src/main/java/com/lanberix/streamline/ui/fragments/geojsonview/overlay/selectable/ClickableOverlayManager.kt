/*
 * Routes map long presses and confirmed single taps to the overlay under the finger, checking
 * overlays from topmost to bottommost and stopping at the first hit. Each gesture entry stores the
 * MapView, checks a gate flag on the listener, converts the touch pixel to a GeoPoint and starts a
 * recursive walk. The walk goes into folders and picks a hit test by overlay type: a touch-area
 * test for markers and items, distance to the nearest point for polylines and polygon outlines,
 * and a ray-crossing test in screen pixels for polygon interiors. Hits go to the shared
 * OnOverlaySelectListener. Lookup and removal by id cover top-level OverlayWithIW overlays and
 * uid-keyed items in itemized overlays, with help from the extension functions at the end.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable

import android.graphics.Point
import android.view.MotionEvent

import com.lanberix.streamline.ui.fragments.geojsonview.overlay.DraggableItemizedOverlay
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.EditableMarkerWrapper
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.EditablePolylineWrapper
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.GeoMarker
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.ItemizedMarker
import com.lanberix.streamline.ui.fragments.geojsonview.overlay.PieMarkerClusterer
import com.lanberix.streamline.ui.utils.OSMapUtils

import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.DefaultOverlayManager
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.OverlayItem
import org.osmdroid.views.overlay.OverlayWithIW
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

import kotlin.math.max
import kotlin.math.min

/**
 * The superclass is given null as its tiles overlay.
 */
class ClickableOverlayManager : DefaultOverlayManager(null) {

    /**
     * Every callback goes through a safe call, so with no listener a hit still returns true but
     * nothing is reported. The gate checks compare with false, so a null listener does not block
     * gestures.
     */
    var onOverlaySelectListener: OnOverlaySelectListener? = null
    /**
     * Set at the start of each gesture entry and read by all the private helpers. Those helpers
     * must run only after a gesture has set it, or the lateinit access throws. findOverlay takes
     * its own MapView and leaves this field unset.
     */
    lateinit var mapView: MapView

    override fun onDetach(pMapView: MapView?) {
        super.onDetach(pMapView)
        // Clears the listener so the manager stops holding it once the map detaches.
        onOverlaySelectListener = null
    }

    override fun onLongPress(e: MotionEvent, pMapView: MapView): Boolean {
        this.mapView = pMapView
        // Blocks only when a listener exists and refuses long clicks; a null listener lets the
        // gesture proceed.
        if (onOverlaySelectListener?.isLongClickable == false) return false
        // Event coordinates are truncated to whole pixels. The projected point is cast to GeoPoint
        // because the helpers take GeoPoint.
        val touchPoint = mapView.projection.fromPixels(e.x.toInt(), e.y.toInt()) as GeoPoint
        // overlaysReversed yields the topmost overlay first, so the overlay drawn on top wins a
        // shared touch.
        return onLongPress(e, touchPoint, this.overlaysReversed())
    }

    /**
     * Kotlin's when takes the first matching branch. An overlay that matches several listed types
     * is handled only by the earliest one, so the branch order decides which test applies.
     */
    private fun onLongPress(event: MotionEvent, touchPoint: GeoPoint, overlays: Iterable<Overlay>): Boolean {
        for (overlay in overlays) {
            when (overlay) {
                is EditableMarkerWrapper -> {
                    // Editable wrappers run their own gesture handling; when they return false,
                    // the walk goes on to the next overlay.
                    if (overlay.onLongPress(event, mapView)) return true
                }
                is EditablePolylineWrapper -> {
                    if (overlay.onLongPress(event, mapView)) return true
                }
                is FolderOverlay -> {
                    // Folder children are searched in the folder's own list order, not reversed.
                    val result = onLongPress(event, touchPoint, overlay.items)
                    if (result) return true
                }
                is PieMarkerClusterer -> {
                    // The predicate tests each clustered object's position against the touch area.
                    // A non-null result counts as the hit.
                    val marker = overlay.buildClusterOverlay { obj ->
                        OSMapUtils.insideTouchArea(mapView, touchPoint, obj.position)
                    }
                    marker?.let {
                        onOverlaySelectListener?.onLongPress(it, touchPoint, mapView)
                        // A cluster under the touch consumes the long press; otherwise overlays
                        // beneath the clusterer are still checked.
                        return true
                    }
                }
                is Polyline -> {
                    // The pair holds the nearest point on the line and its distance. That distance
                    // is compared against the touch radius in meters.
                    val pair = OSMapUtils.getCloseToPolyline(mapView, touchPoint, overlay)
                    if (pair != null) {
                        if (pair.second < OSMapUtils.getTouchRadiusInMeters(mapView, touchPoint)) {
                            // Reports the nearest point on the line, not the raw touch point.
                            onOverlaySelectListener?.onLongPress(overlay, pair.first, mapView)
                            return true
                        }
                    }
                }
                is GeoMarker -> {
                    val intersect = intersect(touchPoint, overlay)
                    if (intersect) {
                        onOverlaySelectListener?.onLongPress(overlay, touchPoint, mapView)
                        return true
                    }
                }
                is Marker -> {
                    if (OSMapUtils.insideTouchArea(mapView, touchPoint, overlay.position)) {
                        onOverlaySelectListener?.onLongPress(overlay, touchPoint, mapView)
                        return true
                    }
                }
                is Polygon -> {
                    // An interior touch comes back with distance 0.0, so it passes whenever the
                    // touch radius is positive.
                    val close = getCloseToPolygon(touchPoint, overlay)
                    if (close != null) {
                        if (close.second < OSMapUtils.getTouchRadiusInMeters(mapView, touchPoint)) {
                            onOverlaySelectListener?.onLongPress(overlay, close.first, mapView)
                            return true
                        }
                    }
                }
                is DraggableItemizedOverlay -> {
                    // The first item whose point falls in the touch area wins, in the overlay's
                    // item order.
                    val tappedItem = findTappedOverlayItem(touchPoint, overlay.getAllItems())
                    if (tappedItem != null) {
                        // Wraps the plain item so the listener receives an Overlay, copying its
                        // uid and draggable flag.
                        val item = ItemizedMarker(mapView, overlay, tappedItem).apply {
                            id = tappedItem.uid
                            isDraggable = tappedItem.isDraggable()
                        }
                        // Passes the item's own point rather than the touch point.
                        onOverlaySelectListener?.onLongPress(item, tappedItem.point, mapView)
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent, pMapView: MapView): Boolean {
        this.mapView = pMapView
        // Same gate rule as long press, using canSelectFeature instead.
        if (onOverlaySelectListener?.canSelectFeature == false) return false
        val touchPoint = mapView.projection.fromPixels(e.x.toInt(), e.y.toInt()) as GeoPoint
        val handled = onSingleTapConfirmed(e, touchPoint, this.overlaysReversed())
        // Only when no overlay claimed the tap, so a tap on empty map clears the selection
        // and still reports the tap as unhandled.
        if (!handled) onOverlaySelectListener?.onDeselect(mapView)
        return handled
    }

    /**
     * Follows the long-press walk step for step, with the same type order and hit tests, but
     * reports through onSelect.
     */
    private fun onSingleTapConfirmed(event: MotionEvent, touchPoint: GeoPoint, overlays: Iterable<Overlay>): Boolean {
        for (overlay in overlays) {
            when (overlay) {
                is EditableMarkerWrapper -> {
                    if (overlay.onSingleTapConfirmed(event, mapView)) return true
                }
                is EditablePolylineWrapper -> {
                    if (overlay.onSingleTapConfirmed(event, mapView)) return true
                }
                is FolderOverlay -> {
                    val result = onSingleTapConfirmed(event, touchPoint, overlay.items)
                    if (result) return true
                }
                is PieMarkerClusterer -> {
                    val marker = overlay.buildClusterOverlay { obj ->
                        OSMapUtils.insideTouchArea(mapView, touchPoint, obj.position)
                    }
                    marker?.let {
                        // marker is the same value as it inside this let block.
                        onOverlaySelectListener?.onSelect(marker, touchPoint, mapView)
                        return true
                    }
                }
                is Polyline -> {
                    val pair = OSMapUtils.getCloseToPolyline(mapView, touchPoint, overlay)
                    if (pair != null) {
                        if (pair.second < OSMapUtils.getTouchRadiusInMeters(mapView, touchPoint)) {
                            onOverlaySelectListener?.onSelect(overlay, pair.first, mapView)
                            return true
                        }
                    }
                }
                is GeoMarker -> {
                    val intersect = intersect(touchPoint, overlay)
                    if (intersect) {
                        onOverlaySelectListener?.onSelect(overlay, touchPoint, mapView)
                        return true
                    }
                }
                is Marker -> {
                    if (OSMapUtils.insideTouchArea(mapView, touchPoint, overlay.position)) {
                        onOverlaySelectListener?.onSelect(overlay, touchPoint, mapView)
                        return true
                    }
                }
                is Polygon -> {
                    val close = getCloseToPolygon(touchPoint, overlay)
                    if (close != null) {
                        if (close.second < OSMapUtils.getTouchRadiusInMeters(mapView, touchPoint)) {
                            onOverlaySelectListener?.onSelect(overlay, close.first, mapView)
                            return true
                        }
                    }
                }
                is DraggableItemizedOverlay -> {
                    val tappedItem = findTappedOverlayItem(touchPoint, overlay.getAllItems())
                    if (tappedItem != null) {
                        val item = ItemizedMarker(mapView, overlay, tappedItem).apply {
                            id = tappedItem.uid
                            isDraggable = tappedItem.isDraggable()
                        }
                        onOverlaySelectListener?.onSelect(item, tappedItem.point, mapView)
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * The distance is the geodesic distance in meters between the touch and the marker position.
     * The comparison is strict, so a touch exactly at the limit misses.
     */
    private fun intersect(touchPoint: GeoPoint, marker: GeoMarker): Boolean {
        val touchRadiusInMeters = OSMapUtils.getTouchRadiusInMeters(mapView, touchPoint)
        // Half the marker height plus the touch radius sets the hit distance. With mHeight 40 and
        // a 10 m radius, the limit is 30 and a touch 25 m away hits. A GeoMarker's mHeight is
        // already in meters.
        val distance = 0.5f * marker.mHeight + touchRadiusInMeters
        val distanceToAsDouble = touchPoint.distanceToAsDouble(marker.position)
        return distanceToAsDouble < distance
    }

    /**
     * Returns the first item in list order whose point is inside the touch area, or null when none
     * is.
     */
    private fun <T : OverlayItem> findTappedOverlayItem(touchPoint: GeoPoint, items: List<T>): T? {
        for (item in items) {
            val point = item.point
            if (OSMapUtils.insideTouchArea(mapView, touchPoint, point)) {
                return item
            }
        }
        return null
    }

    /**
     * Tests the interior first. If that misses, it measures against the outline by building a
     * polyline from the same point list.
     */
    private fun getCloseToPolygon(point: IGeoPoint, polygon: Polygon): Pair<IGeoPoint, Double>? {
        val vector = polygon.points

        if (insideTouchArea(point, vector)) {
            return Pair(point, 0.0)
        }

        val polyline = Polyline().apply {
            setPoints(polygon.points)
        }
        return OSMapUtils.getCloseToPolyline(mapView, point, polyline)
    }

    private fun insideTouchArea(point: IGeoPoint, polygon: List<GeoPoint>): Boolean {
        // The touch and every vertex are projected to screen pixels, so the interior test works in
        // pixel space at the current projection.
        val pt = mapView.projection.toPixels(point, null)

        val poly = ArrayList<Point>()
        poly.addAll(polygon.map {
            mapView.projection.toPixels(it, null)
        })
        val vertices = poly.toTypedArray()

        // n is the vertex count. isInside returns false for fewer than three vertices, so an
        // interior test is never done on a degenerate polygon.
        return isInside(vertices, poly.size, pt)
    }

    /**
     * Given three colinear points p, q, r, this function checks if
     * point q lies on line segment 'pr'
     */
    private fun onSegment(p: Point, q: Point, r: Point): Boolean {
        // A bounding-box test; it means "on the segment" only when the three points are already
        // known to be colinear.
        return (q.x <= max(p.x, r.x) && q.x >= min(p.x, r.x) && q.y <= max(p.y, r.y) && q.y >= min(p.y, r.y))
    }

    /**
     * To find orientation of ordered triplet (p, q, r).
     * The function returns following values
     * 0 --> p, q and r are colinear
     * 1 --> Clockwise
     * 2 --> Counterclockwise
     */
    private fun orientation(p: Point, q: Point, r: Point): Int {
        // Cross-product sign. For p=(0,0), q=(1,0), r=(1,1): 0*0 - 1*1 = -1, so the result is 2.
        val curve = (q.y - p.y) * (r.x - q.x) - (q.x - p.x) * (r.y - q.y)
        if (curve == 0) return 0
        return if (curve > 0) 1 else 2 // Clock or counterclockwise
    }

    /**
     * Returns true if line segment 'p1q1' and 'p2q2' intersect.
     */
    private fun doIntersect(p1: Point, q1: Point, p2: Point, q2: Point): Boolean {
        // Find the four orientations needed for
        // general and special cases
        val o1 = orientation(p1, q1, p2)
        // Orientations of each segment's endpoints against the other segment.
        val o2 = orientation(p1, q1, q2)
        val o3 = orientation(p2, q2, p1)
        val o4 = orientation(p2, q2, q1)

        // General case
        if (o1 != o2 && o3 != o4)
            // Each segment has its endpoints on opposite sides of the other segment, so they
            // cross.
            return true

        // Special Cases
        // p1, q1 and p2 are colinear and
        // p2 lies on segment p1q1
        if (o1 == 0 && onSegment(p1, p2, q1)) return true

        // p1, q1 and p2 are colinear and
        // q2 lies on segment p1q1
        if (o2 == 0 && onSegment(p1, q2, q1)) return true

        // p2, q2 and p1 are colinear and
        // p1 lies on segment p2q2
        if (o3 == 0 && onSegment(p2, p1, q2)) return true

        // p2, q2 and q1 are colinear and
        // q1 lies on segment p2q2
        if (o4 == 0 && onSegment(p2, q1, q2)) return true

        return false // Doesn't fall in any of the above cases
    }

    /**
     * Returns true if the point 'p' is inside polygon
     */
    private fun isInside(polygon: Array<Point>, n: Int, p: Point): Boolean {
        // There must be at least 3 vertices in polygon[]
        if (n < 3) return false

        // Create a point for line segment from p to infinite
        val extreme = Point(10000, p.y)

        // Count intersections of the above line with sides of polygon
        var count = 0
        // The do-while visits each edge once, including the closing edge from the last vertex back
        // to index 0. For n=3 the edges are 0-1, 1-2 and 2-0.
        var i = 0
        do {
            val next = (i + 1) % n
            // Check if the line segment from 'p' to 'extreme' intersects
            // with the line segment from 'polygon[i]' to 'polygon[next]'
            if (doIntersect(polygon[i], polygon[next], p, extreme)) {
                // If the point 'p' is colinear with line segment 'i-next',
                // then check if it lies on segment. If it lies, return true,
                // otherwise false
                if (orientation(polygon[i], p, polygon[next]) == 0)
                    // A point colinear with a crossed edge decides the result at once: inside if
                    // it lies on that edge, otherwise outside, with no further edges counted.
                    return onSegment(polygon[i], p, polygon[next])
                // For the square (0,0),(10,0),(10,10),(0,10) and p=(5,5), the rightward ray
                // crosses only edge (10,0)-(10,10), so count is 1 and p is inside.
                count++
            }
            i = next
        } while (i != 0)

        // Return true if count is odd, false otherwise
        return (count and 1) == 1 // Same as (count%2 == 1)
    }

    /**
     * Searches only top-level overlays in list order, without going into folders. An itemized
     * match produces a new ItemizedMarker on every call.
     */
    fun findOverlay(id: String, mapView: MapView): Overlay? {
        overlays().forEach {
            when (it) {
                is OverlayWithIW -> {
                    if (id == it.id) return it
                }
                is DraggableItemizedOverlay -> {
                    val tappedItem = it.find(id)
                    if (tappedItem != null) {
                        val item = ItemizedMarker(mapView, it, tappedItem).apply {
                            this.id = tappedItem.uid
                            isDraggable = tappedItem.isDraggable()
                        }
                        return item
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns the index of a removed top-level overlay. It returns -1 both when nothing matched
     * and when an item was removed but its overlay still holds other items.
     */
    fun removeOverlay(id: String): Int {
        val size = overlays().size
        // The size is read once. Each branch that calls remove returns right away, so no index
        // shifted by the removal is read.
        for (i in 0 until size) {
            when (val overlay = get(i)) {
                is OverlayWithIW -> {
                    if (id == overlay.id) {
                        remove(overlay)
                        return i
                    }
                }
                is ItemizedOverlayWithFocus<*> -> {
                    // An empty itemized overlay is removed as a whole, and its index is returned.
                    val index = overlay.indexOf(id)
                    if (index >= 0) {
                        overlay.removeItem(index)
                        if (overlay.isEmpty()) {
                            remove(overlay)
                            return i
                        }
                        return -1
                    }
                }
                is PieMarkerClusterer -> {
                    // No return follows here, so the loop goes on checking later overlays after
                    // the clusterer removes the id.
                    overlay.removeItem(id)
                }
            }
        }
        return -1
    }
}

/**
 * A linear scan by uid that returns the first matching item, or null when the loop runs past the
 * last index.
 */
fun <T : OverlayItem> ItemizedOverlayWithFocus<T>.find(id: String): T? {
    var index = 0

    while (index < size()) {
        if (getItem(index).uid == id) break
        index++
    }

    return if (index < size()) getItem(index) else null
}

/**
 * Same scan as find, but returns the position of the first match, or -1.
 */
fun <T : OverlayItem> ItemizedOverlayWithFocus<T>.indexOf(id: String): Int {
    var index = 0

    while (index < size()) {
        if (getItem(index).uid == id) break
        index++
    }

    return if (index < size()) index else -1
}

/**
 * True when the overlay has zero items; removeOverlay uses it to decide whether to drop the whole
 * overlay.
 */
fun <T : OverlayItem> ItemizedOverlayWithFocus<T>.isEmpty() = size() == 0
