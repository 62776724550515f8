/*
 * Shows a snap point on the map as a marker whose icon is an anonymous ShapeDrawable that pulses.
 * Each draw works out a scale from the time elapsed since construction. It then draws a ring, a
 * white inner disc and a centre mark: a square for POLYLINE_SEGMENT and a circle for other types.
 * Finally it posts a delayed invalidateSelf on the main looper, so every frame schedules the next
 * one while isAnimating is true. stopAnimation ends that loop, and setSnapType rebuilds the icon
 * when the type changes.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.snap

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Handler
import android.os.Looper
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import kotlin.math.sin

/**
 * Marker that shows a snap point with a custom-drawn, pulsing indicator.
 */
class SnapIndicator(mapView: MapView) : Marker(mapView) {

    companion object {
        private const val INDICATOR_SIZE_DP = 24
        private const val PULSE_SCALE_AMPLITUDE = 0.4f
        private const val BASE_PULSE_SCALE = 0.8f
        private const val STROKE_WIDTH_BASE = 4f
        private const val INNER_CIRCLE_RADIUS_FACTOR = 0.3f
        private const val CENTER_DOT_RADIUS_FACTOR = 0.15f
        private const val PULSE_ANIMATION_DURATION_MS = 1000L
        private const val ANIMATION_FRAME_DELAY_MS = 50L
    }

    private var snapType: SpatialIndex.SnapPointType = SpatialIndex.SnapPointType.MARKER

    private var isAnimating = true
    /**
     * Converts dp to pixels; at density 2.0 this gives 48 px.
     */
    private val indicatorSize = (INDICATOR_SIZE_DP * mapView.context.resources.displayMetrics.density).toInt()
    /**
     * Set once at construction, so icons rebuilt by setSnapType keep the same pulse phase.
     */
    private val animationStartTime = System.currentTimeMillis()

    init {
        // No info window and no dragging; the icon is drawn centered on the point
        infoWindow = null
        setDraggable(false)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)

        createIndicatorIcon()
    }

    /**
     * Create the indicator icon with custom drawing that includes animation
     */
    private fun createIndicatorIcon() {
        val shapeDrawable = object : ShapeDrawable(OvalShape()) {
            override fun draw(canvas: Canvas) {
                // Calculate pulse scale based on time
                val timeInCycle = (System.currentTimeMillis() - animationStartTime) % PULSE_ANIMATION_DURATION_MS
                val progress = timeInCycle.toFloat() / PULSE_ANIMATION_DURATION_MS
                // One sine cycle per second keeps scale between 0.4 and 1.2; progress 0.25 gives
                // 1.2 and progress 0.75 gives 0.4.
                val scale = BASE_PULSE_SCALE + PULSE_SCALE_AMPLITUDE * sin(2 * Math.PI * progress).toFloat()

                canvas.save()
                canvas.scale(scale, scale, bounds.centerX().toFloat(), bounds.centerY().toFloat())

                val (color, centerColor) = when (snapType) {
                    SpatialIndex.SnapPointType.POLYLINE_SEGMENT -> {
                        // The ring's alpha is 255 × (2 − scale), so it fades as the icon grows:
                        // scale 1.2 gives 204, and scale 0.4 gives 408, capped to 255.
                        Pair(Color.argb((255 * (2.0f - scale)).toInt().coerceAtMost(255), 255, 140, 0), Color.argb(255, 200, 100, 0))
                    }
                    else -> {
                        Pair(Color.argb((255 * (2.0f - scale)).toInt().coerceAtMost(255), 0, 150, 255), Color.argb(255, 0, 120, 200))
                    }
                }

                // Draw animated outer circle
                paint.apply {
                    isAntiAlias = true
                    style = Paint.Style.STROKE
                    // The stroke thins as the icon grows, from 6.4 at scale 0.4 down to 3.2 at
                    // scale 1.2.
                    strokeWidth = STROKE_WIDTH_BASE * (2.0f - scale)
                    this.color = color
                }
                // Draws the oval ring across the bounds using the STROKE paint set just above.
                super.draw(canvas)

                // Draw inner circle
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(200, 255, 255, 255)
                // The radius comes from the unscaled bounds width, and the canvas scale then
                // resizes the disc along with the ring.
                canvas.drawCircle(
                    bounds.centerX().toFloat(),
                    bounds.centerY().toFloat(),
                    bounds.width() * INNER_CIRCLE_RADIUS_FACTOR,
                    paint
                )

                // Draw center indicator
                paint.color = centerColor
                when (snapType) {
                    SpatialIndex.SnapPointType.POLYLINE_SEGMENT -> {
                        // This is half the square's side; for 48 px bounds it is 7.2, giving a
                        // 14.4 px square.
                        val size = bounds.width() * CENTER_DOT_RADIUS_FACTOR
                        canvas.drawRect(
                            bounds.centerX() - size,
                            bounds.centerY() - size,
                            bounds.centerX() + size,
                            bounds.centerY() + size,
                            paint
                        )
                    }
                    else -> {
                        canvas.drawCircle(
                            bounds.centerX().toFloat(),
                            bounds.centerY().toFloat(),
                            bounds.width() * CENTER_DOT_RADIUS_FACTOR,
                            paint
                        )
                    }
                }

                // Undoes the pulse scale so later drawing on this canvas is unaffected.
                canvas.restore()

                // Schedule next animation frame
                if (isAnimating) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Checked again at run time, so a frame posted before stopAnimation does
                        // not trigger another redraw.
                        if (isAnimating) {
                            invalidateSelf()
                        }
                    }, ANIMATION_FRAME_DELAY_MS)
                }
            }
        }.apply {
            intrinsicWidth = indicatorSize
            intrinsicHeight = indicatorSize
            // The bounds are symmetric about the origin, so every centre-based calculation in draw
            // uses (0, 0).
            setBounds(-indicatorSize/2, -indicatorSize/2, indicatorSize/2, indicatorSize/2)
        }

        icon = shapeDrawable
    }

    /**
     * Stop the pulsing animation
     */
    fun stopAnimation() {
        // No new frames are posted after this, and the icon stays at its last drawn pulse size.
        isAnimating = false
    }

    /**
     * Change the snap type and redraw the icon if it differs from the current one
     */
    fun setSnapType(type: SpatialIndex.SnapPointType) {
        // The icon is rebuilt only when the type actually changes.
        if (snapType != type) {
            snapType = type
            createIndicatorIcon()
        }
    }

}
