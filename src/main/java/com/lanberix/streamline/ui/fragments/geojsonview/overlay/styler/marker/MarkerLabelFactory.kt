/*
 * Renders a text label into a bitmap drawable and caches it by a key built from every styling
 * input. create checks the cache first and, on a miss, drops any cached entry with the same label,
 * colours and halo width but a different size or angle. It then builds a fill paint and hands it
 * to createBitmap, which measures the text and picks a rotated or horizontal layout. release
 * recycles every cached bitmap and empties the cache.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class MarkerLabelFactory {

    companion object {
        /**
         * Upper bound in pixels for the paint text size, applied before the size becomes part of
         * the cache key.
         */
        private const val MAX_TEXT_SIZE_PX = 400f
    }

    /**
     * Cache from the full key returned by create to its drawable; create leaves at most one
     * size/angle variant per base key after a miss.
     */
    val drawables = mutableMapOf<String, BitmapDrawable>()

    /**
     * Returns the cache key together with the drawable so callers can use the key when building
     * combined drawables.
     */
    fun create(
        context: Context,
        label: String,
        textColor: Int,
        shadowColor: Int,
        shadowWidth: Float,
        textSize: Float,
        angleDegrees: Float,
    ): Pair<String, Drawable> {
        val cappedTextSize = textSize.coerceAtMost(MAX_TEXT_SIZE_PX)
        // The base key excludes size and angle, so a label that only changes zoom-dependent size
        // or rotation replaces its previous entry instead of piling up new ones.
        val baseKey = "${label}_${textColor}_${shadowColor}_$shadowWidth"
        val key = "${baseKey}_${cappedTextSize}_$angleDegrees"
        if (key !in drawables) {
            // Runs only on a miss, so a cache hit never evicts anything.
            drawables.keys.filter { it != key && it.startsWith("${baseKey}_") }.forEach { drawables.remove(it) }
            val paint = Paint().apply {
                style = Paint.Style.FILL
                isAntiAlias = true
                this.textSize = cappedTextSize
                color = textColor
            }
            val resources: Resources = context.resources
            val bitmap = createBitmap(paint, label, shadowWidth, shadowColor, angleDegrees)
            drawables[key] = BitmapDrawable(resources, bitmap)
        }
        // The non-null assertion holds because the key was either present or stored just above.
        return key to drawables[key]!!
    }

    private fun createBitmap(
        paint: Paint,
        label: String,
        shadowWidth: Float,
        shadowColor: Int,
        angleDegrees: Float,
    ): Bitmap {
        // ascent is negative, so negating it gives the distance from the bitmap top to the text
        // baseline.
        val baseline = -paint.ascent()
        // Adds the halo width on both sides, e.g. text measuring 50px with a 3px halo gives a 56px
        // wide bitmap; height is ascent plus descent.
        val width = (paint.measureText(label) + 2 * shadowWidth).roundToInt()
        val height = (paint.descent() + baseline).roundToInt()
        // Angles within ±0.1 degrees are treated as unrotated and get a tight, non-square bitmap.
        val bitmap = if (abs(angleDegrees) > 0.1f) {
            createRotatedBitmap(paint, width, height, baseline, label, shadowWidth, shadowColor, angleDegrees)
        } else {
            createHorizontalBitmap(paint, width, height, baseline, label, shadowWidth, shadowColor)
        }
        return bitmap
    }

    private fun createRotatedBitmap(
        paint: Paint,
        width: Int,
        height: Int,
        baseline: Float,
        label: String,
        shadowWidth: Float,
        shadowColor: Int,
        angleDegrees: Float
    ): Bitmap {
        // Uses a square whose side is the larger dimension, e.g. 56x14 becomes 56x56 with the box
        // drawn from top 21, rotated about the square's centre.
        val maxSide = max(width, height)
        val center = maxSide / 2f
        val bitmap = Bitmap.createBitmap(maxSide, maxSide, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.save()
        canvas.rotate(angleDegrees, center, center)

        val left = center - width / 2f
        val top = center - height / 2f

        // A transparent halo colour skips the background box entirely; otherwise the whole text
        // box is filled behind the text.
        if (shadowColor != Color.TRANSPARENT) {
            val shadowPaint = Paint().apply {
                style = Paint.Style.FILL
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
                color = shadowColor
            }
            canvas.drawRect(left, top, left + width, top + height, shadowPaint)
        }
        // Text starts one halo width in from the box's left edge and sits on the baseline measured
        // from the box's top.
        canvas.drawText(label, left + shadowWidth, top + baseline, paint)
        canvas.restore()
        return bitmap
    }

    private fun createHorizontalBitmap(
        paint: Paint,
        width: Int,
        height: Int,
        baseline: Float,
        label: String,
        shadowWidth: Float,
        shadowColor: Int,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (shadowColor != Color.TRANSPARENT) {
            // Fills the entire bitmap with the halo colour behind the text.
            canvas.drawColor(shadowColor)
        }
        canvas.drawText(label, shadowWidth, baseline, paint)
        return bitmap
    }

    /**
     * Drawables returned earlier point at these bitmaps, so none may be drawn after this call.
     */
    fun release() {
        drawables.values.forEach { it.bitmap.recycle() }
        drawables.clear()
    }
}
