/*
 * Renders a text label into a bitmap drawable, with a zero-offset shadow that forms a halo of the
 * shadow color around the glyphs. The setters only store values and return the builder for
 * chaining. build creates the Paint and stores it in a field that the drawing helpers read. It
 * then makes a horizontal bitmap, or a square rotated one when the angle exceeds 0.1 degrees in
 * either direction.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import kotlin.math.abs
import kotlin.math.roundToInt

class MarkerLabelBuilder(private val context: Context, private val label: String) {

    private var textColor: Int = Color.BLACK
    private var shadowColor: Int = Color.WHITE
    /**
     * Shadow blur radius in pixels, also used as horizontal padding on each side of the text.
     */
    private var shadowWidth: Float = 2.75f
    private var textSize: Float = 11f
    /** Text angle in degrees. */
    private var angleDegrees: Float = 0f

    /**
     * Set by build before any drawing helper reads it.
     */
    private lateinit var paint: Paint

    fun textColor(color: Int): MarkerLabelBuilder = run {
        this.textColor = color
        this
    }

    fun shadowColor(color: Int): MarkerLabelBuilder = run {
        this.shadowColor = color
        this
    }

    /** The thickness of the shadow applied around the text. */
    fun shadowWidth(padding: Float): MarkerLabelBuilder = run {
        this.shadowWidth = padding
        this
    }

    fun textSize(pixels: Float): MarkerLabelBuilder = run {
        this.textSize = pixels
        this
    }

    fun rotate(degrees: Float): MarkerLabelBuilder = run {
        this.angleDegrees = degrees
        this
    }

    fun build(): Drawable {
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.textSize = textSize
        paint.color = textColor
        paint.setShadowLayer(shadowWidth, 0f, 0f, shadowColor)
        this.paint = paint
        val bitmap = createBitmap(paint)
        return BitmapDrawable(context.resources, bitmap)
    }

    private fun createBitmap(paint: Paint): Bitmap {
        // ascent is negative, so this is the distance from the top of the bitmap to the baseline.
        val baseLine = - paint.ascent()
        // Example: text measuring 40 px with the default 2.75 shadow gives 45.5, which rounds to
        // 46. The height is descent minus ascent, with no shadow padding.
        val width = (paint.measureText(label) + 2 * shadowWidth).roundToInt()
        val height = (paint.descent() + baseLine).roundToInt()

        val bitmap = if(abs(angleDegrees) > 0.1f) {
            createRotatedBitmap(width, height, baseLine)
        } else {
            createHorizontalBitmap(width, height, baseLine)
        }
        return bitmap
    }

    private fun createRotatedBitmap(width: Int, height: Int, baseLine: Float): Bitmap {
        // A square of the larger side leaves room for the text turned about its center.
        val max = Math.max(width, height)
        val centerX = max / 2f
        val bitmap = Bitmap.createBitmap(max, max, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.save()
        canvas.rotate(angleDegrees, centerX, centerX)
        // The text is centered in the square, and the canvas rotation is applied around that
        // center.
        canvas.drawText(label, centerX - width / 2f + shadowWidth, centerX - height / 2 + baseLine, paint)
        canvas.restore()
        return bitmap
    }

    private fun createHorizontalBitmap(width: Int, height: Int, baseLine: Float): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // x starts at shadowWidth so the left half of the halo is not clipped.
        canvas.drawText(label, shadowWidth, baseLine, paint)
        return bitmap
    }

}
