package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF

import com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable.SelectableFolderOverlay

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

class DonutOverlay(
    val mapView: MapView,
    position: GeoPoint,
    val markers: List<Marker>
) : Marker(mapView) {

    companion object {
        private const val DONUT_RADIUS = 30f // Radius of the donut
        private const val CHILD_RADIUS = 16f // Radius of the child markers arrangement
        /**
         * 30 + 16 + 4 = 50 pixels, so ring children sit just outside the donut's edge.
         */
        private const val BASE_RADIUS = DONUT_RADIUS + CHILD_RADIUS + 4 // Radius of the PlaceMark arrangement
        /**
         * Up to this many markers are laid out in one ring; more go into a spiral.
         */
        private const val MAX_RING_COUNT = 8
    }

    var isOpen = false // Track if the annotation is open
        private set

    private val connectingLinePaint = Paint().apply {
        style = Paint.Style.STROKE
        // Keeps the RGB and sets alpha to 178 of 255.
        color = Color.BLACK.adjustAlpha(0.7f) // Customize the color
        strokeWidth = 0.35f // Customize the line thickness
        isAntiAlias = true // Ensure smooth rendering
    }

    // Marker for each child annotation
    private val childMarkers = mutableListOf<Marker>()

    init {
        // Initialize the position
        this.position = position

        // Set the base icon to null (we're custom drawing it)
        this.icon = null
        this.setAnchor(ANCHOR_CENTER, ANCHOR_CENTER)
        this.isDraggable = false
        this.isFlat = true
    }

    override fun draw(canvas: Canvas, map: MapView, shadow: Boolean) {
        // Drawing only on the non-shadow pass keeps the donut from being painted twice per frame.
        if (!shadow) {
            val projection = map.projection

            draw(canvas, projection)
        }
    }

    override fun draw(canvas: Canvas?, pj: Projection) {
        if (canvas == null) return

        val pixels = pj.toPixels(mPosition, null)
        val centerX = pixels.x.toFloat()
        val centerY = pixels.y.toFloat()

        // Draw connecting lines if the donut is open
        if (isOpen) {
            // Lines are drawn before the donut so its wedges cover their inner ends.
            childMarkers.forEach { childMarker ->
                val childPixels = pj.toPixels(childMarker.position, null)
                drawConnectingLine(canvas, centerX, centerY, childPixels.x.toFloat(), childPixels.y.toFloat())
            }
        }
        // Derive donut colors from Markers' icons
        val donutColors = getDonutColors()

        /* Draw annotation */
        // Draw colored wedges in a circular fashion
        val alpha = 0.9f
        drawColorCircle(canvas, centerX, centerY, donutColors, alpha)

        // Draw white opaque circle for markers count
        drawWhiteCircle(canvas, centerX, centerY)

        // Draw count inside the circle
        drawCountText(canvas, centerX, centerY, donutColors.size.toString())
    }

    fun open() {
        // The map recentres on every call, even when already open or empty.
        mapView.controller.setCenter(position)

        // With no markers nothing opens; drawColorCircle then draws no wedges either.
        if (isOpen || markers.isEmpty()) return
        isOpen = true

        val mPosition = mPosition
        val centerPixels = mapView.projection.toPixels(mPosition, null)
        val centerX = centerPixels.x.toFloat()
        val centerY = centerPixels.y.toFloat()

        if (markers.size <= MAX_RING_COUNT) {
            placeAnnotationsInRing(centerX, centerY)
        } else {
            placeAnnotationsInSpiral(centerX, centerY)
        }

        mapView.invalidate()
    }

    fun close() {
        if (!isOpen) return
        isOpen = false

        // Children must be removed from the same container addChildMarker put them in: the first
        // SelectableFolderOverlay, otherwise the map's overlays.
        val overlay = mapView.overlays.findOverlayByType<SelectableFolderOverlay>()
        childMarkers.forEach { childMarker ->
            if (overlay == null) {
                mapView.overlays.remove(childMarker)
            } else {
                overlay.remove(childMarker)
            }
            childMarker.onDetach(mapView)
        }
        childMarkers.clear()
        mapView.invalidate() // Refresh the map after removing markers
    }

    fun getDonutColors(): List<Int> {
        return markers.map { marker ->
            val colorMarker = (marker as? ColorMarker)
            colorMarker?.let {
                it.iconColor
            } ?: ColorMarker.DEFAULT_ICON_COLOR
        }.sortedBy { it }
    }

    private fun drawColorCircle(canvas: Canvas, centerX: Float, centerY: Float, colors: List<Int>, alpha: Float) {
        val paint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        val startAngle = 270f // Start from the top (12 o'clock position)
        // With 3 colours each wedge is 120°, starting at 270°, 30° and 150°.
        val sweepAngle = 360f / colors.size

        colors.forEachIndexed { index, color ->
            val path = Path()
            val rect = RectF(centerX - DONUT_RADIUS, centerY - DONUT_RADIUS, centerX + DONUT_RADIUS, centerY + DONUT_RADIUS)

            // Draw a wedge starting from the 12 o'clock position and moving clockwise
            val startAngleForSection = startAngle + index * sweepAngle

            // forceMoveTo starts each wedge as its own subpath instead of joining it to the
            // previous one.
            path.arcTo(rect, startAngleForSection, sweepAngle, true)
            path.lineTo(centerX, centerY) // Line to the center to complete the wedge
            path.close()

            paint.color = color.adjustAlpha(alpha)
            canvas.drawPath(path, paint)
        }
    }

    private fun drawWhiteCircle(canvas: Canvas, centerX: Float, centerY: Float) {
        val paint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = Color.WHITE
        }
        // Radius 21 leaves a 9-pixel band of the coloured wedges visible.
        val radius = DONUT_RADIUS - 9 // Slightly smaller radius for the white circle
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    private fun drawCountText(canvas: Canvas, centerX: Float, centerY: Float, text: String) {
        val paint = Paint().apply {
            color = Color.BLACK
            textSize = 15f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        val textHeight = bounds.height()

        // drawText takes the baseline, so shifting down by half the text height centres the digits
        // vertically.
        val adjustedY = centerY + textHeight / 2
        canvas.drawText(text, centerX, adjustedY, paint)
    }

    private fun Int.adjustAlpha(alpha: Float): Int {
        val alphaChannel = (alpha * 255).toInt()
        // Replaces only the top byte; for example, 0.9 gives alpha 229.
        return (this and 0x00FFFFFF) or (alphaChannel shl 24)
    }

    private fun placeAnnotationsInRing(centerX: Float, centerY: Float) {
        val totalPlaces = markers.size
        // With 4 markers they sit 90° apart, the first at 3 o'clock; screen y grows downward, so
        // placement runs clockwise.
        val angleIncrement = (2 * Math.PI).toFloat() / totalPlaces

        val overlay = mapView.overlays.findOverlayByType<SelectableFolderOverlay>()
        markers.forEachIndexed { index, marker ->
            val angle = index * angleIncrement
            val childX = centerX + cos(angle) * BASE_RADIUS
            val childY = centerY + sin(angle) * BASE_RADIUS

            addChildMarker(marker, childX, childY, overlay)
        }
    }

    /**
     * Create and add a child marker to [childMarkers] and [overlay]
     * */
    private fun addChildMarker(
        originalMarker: Marker,
        childX: Float,
        childY: Float,
        overlay: SelectableFolderOverlay?
    ) {
        // Pixel coordinates are truncated to whole pixels before converting to a map position.
        val childGeoPoint = mapView.projection.fromPixels(childX.toInt(), childY.toInt())
        return addChildMarker(originalMarker, childGeoPoint, overlay)
    }

    private fun drawConnectingLine(canvas: Canvas, centerX: Float, centerY: Float, childX: Float, childY: Float) {
        canvas.drawLine(centerX, centerY, childX, childY, connectingLinePaint)
    }

    private fun placeAnnotationsInSpiral(centerX: Float, centerY: Float) {
        // The spiral in this algorithm gets bigger and bigger and bigger and bigger.
        // We need the overlays to be the same size always so that they are spaced a fixed pixel distance from each other.
        val markerSize = 32f
        val gap = 32f
        val linearSpeed = markerSize + gap

        // About 10.19, so the radius grows by 64 pixels per full turn.
        val spiralConstant = (markerSize + gap) / (2 * Math.PI).toFloat() // Determines how tightly the spiral wraps
        var theta = 0f // Start at 0 radians

        // Get the smallest dimension (width or height) and set the limit to half of that.
        val mapViewMaxPixels = min(mapView.width, mapView.height).toFloat() / 2

        val overlay = mapView.overlays.findOverlayByType<SelectableFolderOverlay>()

        // Add annotations in the spiral
        markers.forEach { marker ->
            val r = spiralConstant * theta + BASE_RADIUS
            // Once the radius reaches half the smaller view side, later markers stay on that
            // circle.
            val adjustedR = r.coerceAtMost(mapViewMaxPixels)

            var x = centerX + cos(theta) * adjustedR
            var y = centerY + sin(theta) * adjustedR

            x = x.coerceIn(0f, mapView.width.toFloat())
            y = y.coerceIn(0f, mapView.height.toFloat())

            // Clamping keeps converted points valid even when the view reaches past the Mercator
            // range.
            val childGeoPoint = clampGeoPoint(mapView.projection.fromPixels(x.toInt(), y.toInt()))
            addChildMarker(marker, childGeoPoint, overlay)

            // Calculate the change in theta needed to move the spiral by the fixed distance
            val nextR = (spiralConstant * (theta + 0.1f)) + BASE_RADIUS
            // The average of the current radius and the radius 0.1 rad ahead approximates the arc
            // length per radian.
            val arcLength = (r + nextR) / 2 // Approximate arc length per radian
            // At theta 0: r = 50, nextR ≈ 51.02, so dTheta ≈ 64 / 50.51 ≈ 1.27 rad.
            val dTheta = linearSpeed / arcLength

            theta += dTheta
        }
    }

    private fun addChildMarker(originalMarker: Marker, childGeoPoint: IGeoPoint, overlay: SelectableFolderOverlay?) {
        val childMarker = Marker(mapView).apply {
            // The child shares id, icon and info window with the original; the original marker
            // itself is never added to the map.
            id = originalMarker.id
            position = GeoPoint(childGeoPoint)
            icon = originalMarker.icon
            setAnchor(ANCHOR_CENTER, ANCHOR_CENTER)
            isFlat = true
            infoWindow = originalMarker.infoWindow
        }
        childMarkers.add(childMarker)
        overlay?.add(childMarker) ?: run { mapView.overlays.add(childMarker) }
    }

    // Keep the point within the Web Mercator bounds
    private fun clampGeoPoint(geoPoint: IGeoPoint): GeoPoint {
        val minLat = -85.05112877980658
        // The latitude limit of Web Mercator, where the projection becomes a square.
        val maxLat = 85.05112877980658
        val minLon = -180.0
        val maxLon = 180.0

        val clampedLat = geoPoint.latitude.coerceIn(minLat, maxLat)
        val clampedLon = geoPoint.longitude.coerceIn(minLon, maxLon)
        return GeoPoint(clampedLat, clampedLon)
    }

    private inline fun <reified T: Overlay> List<Overlay>.findOverlayByType(): T? {
        // Returns only the first match.
        return this.find { overlay -> overlay is T } as? T
    }

    override fun onDetach(mapView: MapView?) {
        super.onDetach(mapView)
        // Only detaches and forgets the children; isOpen is left as it was.
        childMarkers.forEach { childMarker -> childMarker.onDetach(mapView) }
        childMarkers.clear()
    }


}
