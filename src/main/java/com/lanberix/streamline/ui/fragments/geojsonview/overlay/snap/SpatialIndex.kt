/*
 * Holds snap candidates for a map overlay: single points are bucketed into a grid of roughly
 * square cells keyed by metre offsets, and line segments sit in a flat list. findNearestPoint
 * scans only the grid cells around the search point that the radius can reach, keeping the closest
 * point by great-circle distance. It then projects the search point onto every stored segment. A
 * point within the radius always wins over a segment hit. Points and segments that share a parent
 * id are removed together.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.snap

import org.osmdroid.util.GeoPoint
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * cellSizeMeters sets how many cells a search visits. For example, a radius of 2500 with 1000 m
 * cells gives a cellRadius of 3, so 7 by 7 = 49 cells are checked.
 */
class SpatialIndex(private val cellSizeMeters: Double = DEFAULT_CELL_SIZE_METERS) {

    /**
     * segmentStart and segmentEnd are filled only on POLYLINE_SEGMENT results built by
     * findNearestPoint. parentId is the key used for bulk removal and exclusion.
     */
    data class SnapPoint(
        val geoPoint: GeoPoint,
        val id: String,
        val type: SnapPointType,
        val parentId: String? = null,
        val segmentStart: GeoPoint? = null,
        val segmentEnd: GeoPoint? = null
    )

    enum class SnapPointType {
        MARKER,
        POLYLINE_VERTEX,
        POLYLINE_END,
        POLYLINE_SEGMENT // Point on polyline segment
    }

    data class GridKey(val x: Int, val y: Int)

    companion object {
        private const val DEFAULT_CELL_SIZE_METERS = 1000.0 // 1km grid cells
        private const val EARTH_RADIUS_METERS = 6371000.0
        private const val METERS_PER_DEGREE_LATITUDE = 111120.0
        private const val METERS_PER_DEGREE_LONGITUDE_BASE = 111320.0
    }

    /**
     * Lists left empty by a removal are dropped, so every key here is an occupied cell.
     */
    private val grid = mutableMapOf<GridKey, MutableList<SnapPoint>>()
    /**
     * Segments are not gridded, so every search tests all of them and its cost grows with the
     * segment count.
     */
    private val lineSegments = mutableListOf<LineSegment>()

    data class LineSegment(
        val start: GeoPoint,
        val end: GeoPoint,
        val parentId: String,
        val segmentId: String
    )

    fun addPoint(snapPoint: SnapPoint) {
        val key = getGridKey(snapPoint.geoPoint)
        grid.getOrPut(key) { mutableListOf() }.add(snapPoint)
    }

    fun addLineSegment(start: GeoPoint, end: GeoPoint, parentId: String, segmentId: String) {
        lineSegments.add(LineSegment(start, end, parentId, segmentId))
    }

    fun removePointsByParentId(parentId: String) {
        grid.values.forEach { points ->
            points.removeAll { it.parentId == parentId }
        }
        // Pruning empty lists keeps the cell count in getStats equal to occupied cells only.
        grid.entries.removeAll { it.value.isEmpty() }
        lineSegments.removeAll { it.parentId == parentId }
    }

    fun clear() {
        grid.clear()
        lineSegments.clear()
    }

    fun findNearestPoint(
        searchPoint: GeoPoint,
        radiusMeters: Double,
        excludeId: String? = null,
        excludeParentId: String? = null
    ): SnapPoint? {
        val searchKey = getGridKey(searchPoint)
        // Rounding up keeps the window from being smaller than the radius.
        val cellRadius = ceil(radiusMeters / cellSizeMeters).toInt()

        var nearestPoint: SnapPoint? = null
        var nearestDistance = Double.MAX_VALUE

        // First check points
        for (dx in -cellRadius..cellRadius) {
            for (dy in -cellRadius..cellRadius) {
                val key = GridKey(searchKey.x + dx, searchKey.y + dy)

                // A key's x scales longitude by the cosine of the point's own latitude, so the
                // cell window only approximates a circle. The distance test below decides whether
                // a point is accepted.
                grid[key]?.forEach { snapPoint ->
                    if (snapPoint.id == excludeId ||
                        (excludeParentId != null && snapPoint.parentId == excludeParentId)
                    ) {
                        return@forEach
                    }

                    val distance = calculateDistance(searchPoint, snapPoint.geoPoint)
                    // The strict comparison keeps the first point found when two points are at
                    // equal distance.
                    if (distance <= radiusMeters && distance < nearestDistance) {
                        nearestDistance = distance
                        nearestPoint = snapPoint
                    }
                }
            }
        }

        // Then check line segments
        var nearestSegmentPoint: SnapPoint? = null
        var nearestSegmentDistance = Double.MAX_VALUE

        lineSegments.forEach { segment ->
            if (segment.parentId == excludeId ||
                (excludeParentId != null && segment.parentId == excludeParentId)
            ) {
                return@forEach
            }

            val closestPoint = getClosestPointOnSegment(searchPoint, segment.start, segment.end)
            val distance = calculateDistance(searchPoint, closestPoint)

            if (distance <= radiusMeters && distance < nearestSegmentDistance) {
                nearestSegmentDistance = distance
                // The result is a new point at the projected position, carrying the segment's id
                // instead of a stored point id.
                nearestSegmentPoint = SnapPoint(
                    geoPoint = closestPoint,
                    id = segment.segmentId,
                    type = SnapPointType.POLYLINE_SEGMENT,
                    parentId = segment.parentId,
                    segmentStart = segment.start,
                    segmentEnd = segment.end
                )
            }
        }

        // Vertex points take priority over segment points
        return nearestPoint ?: nearestSegmentPoint
    }

    /**
     * toInt truncates toward zero. For example, longitude 0.01 at the equator gives 0.01 × 111320
     * / 1000 = 1.11, so x is 1. Both -0.9 and 0.9 give 0, so the cells touching zero span twice
     * the usual width.
     */
    private fun getGridKey(point: GeoPoint): GridKey {
        val latMetersPerDegree = METERS_PER_DEGREE_LATITUDE
        val lonMetersPerDegree = METERS_PER_DEGREE_LONGITUDE_BASE * cos(
            Math.toRadians(abs(point.latitude))
        )

        val x = (point.longitude * lonMetersPerDegree / cellSizeMeters).toInt()
        val y = (point.latitude * latMetersPerDegree / cellSizeMeters).toInt()

        return GridKey(x, y)
    }

    /**
     * Uses the haversine formula on a spherical Earth of mean radius, and returns metres.
     */
    private fun calculateDistance(point1: GeoPoint, point2: GeoPoint): Double {
        val lat1 = Math.toRadians(point1.latitude)
        val lat2 = Math.toRadians(point2.latitude)
        val deltaLat = Math.toRadians(point2.latitude - point1.latitude)
        val deltaLon = Math.toRadians(point2.longitude - point1.longitude)

        val a = sin(deltaLat / 2).pow(2) +
                cos(lat1) * cos(lat2) * sin(deltaLon / 2).pow(2)

        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return EARTH_RADIUS_METERS * c
    }

    /**
     * Projects in raw degree space, not metres. For example, for a segment from longitude 0 to 2
     * and a point at longitude 3, t is 1.5, which is clamped to 1, so the result is the end point.
     * A zero-length segment returns its start.
     */
    private fun getClosestPointOnSegment(point: GeoPoint, segmentStart: GeoPoint, segmentEnd: GeoPoint): GeoPoint {
        val px = point.longitude
        val py = point.latitude
        val ax = segmentStart.longitude
        val ay = segmentStart.latitude
        val bx = segmentEnd.longitude
        val by = segmentEnd.latitude

        val abx = bx - ax
        val aby = by - ay
        val apx = px - ax
        val apy = py - ay

        val abDotAb = abx * abx + aby * aby
        val abDotAp = apx * abx + apy * aby

        val t = if (abDotAb == 0.0) 0.0 else (abDotAp / abDotAb).coerceIn(0.0, 1.0)

        val closestX = ax + t * abx
        val closestY = ay + t * aby

        // GeoPoint takes latitude first, so y goes before x.
        return GeoPoint(closestY, closestX)
    }

    /**
     * Counts grid points only; line segments are not included.
     */
    fun size(): Int = grid.values.sumOf { it.size }

    fun getStats(): String {
        val totalPoints = size()
        val totalCells = grid.size
        val totalSegments = lineSegments.size
        // The guard avoids dividing by zero when the grid is empty.
        val avgPointsPerCell = if (totalCells > 0) totalPoints.toDouble() / totalCells else 0.0

        return "Points: $totalPoints, Segments: $totalSegments, Cells: $totalCells, Avg per cell: ${
            String.format(
                "%.1f",
                avgPointsPerCell
            )
        }"
    }
}
