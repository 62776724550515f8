/*
 * Tiles a text string in rows across the view, rotated about its center. Each setter changes the
 * text, angle, size, spacing, color or opacity and triggers a redraw. onDraw recomputes the tiling
 * from the current size on every draw.
 */
package com.lanberix.streamline.ui.fragments.signature.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.hypot

class WatermarkView : View {
    private lateinit var paint: Paint
    private var text = ""
    private var angle = 0f
    private var distance = 0f
    private var color = Color.GRAY

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        paint = Paint()
        paint.color = color
        paint.textSize = 50f
        paint.textAlign = Paint.Align.LEFT
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val textHeight = paint.textSize
        val viewWidth = width
        val viewHeight = height
        val rowHeight = textHeight + distance

        // Adds one row height above and below the view. With text size 50 and distance 50, rows
        // are 100 px, so a height of 1000 gives ceil(1200 / 100) = 12 rows.
        val actualHeight = viewHeight + 2 * rowHeight
        val rowCount = ceil(actualHeight / rowHeight).toInt()

        // Rotate the canvas around the center of the view
        canvas.rotate(
            angle,
            viewWidth / 2f,
            viewHeight / 2f
        )

        // Create the text with 2 spaces on both sides
        val textWithPadding = " ".repeat(2) + text + " ".repeat(2)
        // The padded text is repeated to span 1.3 times the diagonal. For example, width 1000 and
        // extended height 1200 give a diagonal near 1562, about 2031 after scaling, so 200 px of
        // text needs 11 copies.
        val textNumber = ceil(
            1.3f * hypot(
                viewWidth.toDouble(),
                (actualHeight).toDouble()
            ) / paint.measureText(textWithPadding)
        ).toInt()

        // Creates textNumber NUL characters and replaces each with the padded text, giving
        // textNumber copies in one string.
        val rowText = String(CharArray(textNumber)).replace("\u0000", textWithPadding)

        // Draw each row
        for (i in 0 until rowCount) {
            // ascent() is negative, so this puts each row's text top at (i - 1) * rowHeight.
            val y = (i - 1) * rowHeight - paint.ascent()
            // Each row starts one view width left of the view.
            canvas.drawText(rowText, -viewWidth.toFloat(), y, paint)
        }
    }

    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    fun setAngle(angle: Float) {
        this.angle = angle
        invalidate()
    }

    /**
     * Takes a percentage: 50 gives alpha 127. A later setColor replaces this alpha with the
     * color's own.
     */
    fun setOpacity(alpha: Float) {
        paint.alpha = (alpha / 100f * 255).toInt()
        invalidate()
    }

    fun setFontSize(size: Float) {
        paint.textSize = size
        invalidate()
    }

    fun setDistance(distance: Float) {
        this.distance = distance
        invalidate()
    }

    fun setColor(color: Int) {
        this.color = color
        paint.color = color
        invalidate()
    }

    companion object {
        private const val PADDING = 4
    }
}
