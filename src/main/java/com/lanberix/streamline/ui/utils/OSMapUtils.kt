/*
 * Supports hit-testing touches on an osmdroid MapView. A fixed 40-pixel radius is turned into
 * meters at the current zoom by projecting the touch point to screen pixels, shifting it right and
 * projecting back, and insideTouchArea compares a point's distance against that radius.
 * getCloseToPolyline passes a tolerance scaled from the stroke width to Polyline.getCloseTo, and
 * getPoints lists a bounding box's corners.
 */
package com.lanberix.streamline.ui.utils

import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

object OSMapUtils {

    const val MAX_TOUCH_RADIUS_PX = 40

    const val TOLERANCE_MULTIPLIER = 10

    fun insideTouchArea(mapView: MapView, touchPoint: GeoPoint, checkPoint: IGeoPoint): Boolean {
        val touchRadius = getTouchRadiusInMeters(mapView, touchPoint)
        val distanceToPoint = touchPoint.distanceToAsDouble(checkPoint)
        return distanceToPoint < touchRadius
    }

    fun getTouchRadiusInMeters(mapView: MapView, point: GeoPoint): Double {
        val screenPoint = mapView.projection.toPixels(point, null)

        val tmpPoint = mapView.projection.fromPixels(screenPoint.x + MAX_TOUCH_RADIUS_PX, screenPoint.y)

        return point.distanceToAsDouble(tmpPoint)
    }

    fun getCloseToPolyline(mapView: MapView, touchPoint: IGeoPoint, polyline: Polyline): Pair<IGeoPoint, Double>? {
        var result: Pair<IGeoPoint, Double>? = null

        val polyLineStrokeSize = polyline.outlinePaint.strokeWidth.toDouble()

        // The tolerance scales with line thickness, so a 5 px stroke gives a tolerance of 50.
        val geoPoint = polyline.getCloseTo(touchPoint as GeoPoint, polyLineStrokeSize * TOLERANCE_MULTIPLIER, mapView)

        if (geoPoint != null) {
            val distance = geoPoint.distanceToAsDouble(touchPoint)
            result = Pair(geoPoint, distance)
        }

        return result
    }

    fun getPoints(bounds: BoundingBox): MutableList<GeoPoint> {
        val points = mutableListOf<GeoPoint>()

        // Corners are added clockwise starting at north-west: NW, NE, SE, SW.
        points.add(GeoPoint(bounds.latNorth, bounds.lonWest))
        points.add(GeoPoint(bounds.latNorth, bounds.lonEast))
        points.add(GeoPoint(bounds.latSouth, bounds.lonEast))
        points.add(GeoPoint(bounds.latSouth, bounds.lonWest))

        return points
    }
}
