/*
 * Draws a FontAwesome glyph as an Android Drawable. The icon name is mapped to a glyph string, and
 * the FontAwesome typeface is chosen by the solid and brand flags. The text is then laid out in a
 * StaticLayout. Changing the text or the size goes through measureContent, which rebuilds the
 * layout and the textBounds that give the intrinsic size. Color comes from a ColorStateList
 * resolved against the drawable's current state.
 */
package com.lanberix.streamline.ui.utils.fontawesome

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import androidx.annotation.ColorInt

class FontDrawable(private val context: Context,
                   iconName: String,
                   isSolid: Boolean = true,
                   isBrand: Boolean = false) : Drawable() {
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var textLayout: StaticLayout? = null
    private var textAlignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
    private var textColors: ColorStateList = ColorStateList.valueOf(Color.BLACK)
    /**
     * Holds the layout size set by measureContent, until onBoundsChange replaces it with the
     * drawable's bounds; an empty rect makes the intrinsic width and height -1, meaning no
     * intrinsic size.
     */
    private val textBounds = Rect()
    // Falls back to the replacement character when the icon name is unknown
    var text: CharSequence = FontAwesome.getFaIconString(iconName) ?: "\uFFFD"
        set(value) {
            field = value
            measureContent()
        }

    init {
        textPaint.density = context.resources.displayMetrics.density
        textPaint.isDither = true

        // The typeface must be set before measuring, because measureContent builds no layout while
        // it is null.
        textPaint.typeface = FontAwesome.getTypeface(context, isSolid, isBrand)
        setTextColor(textColors)
        setRawTextSize(15.0f)
        // Reassigns the property so that its setter runs and builds the first layout; the property
        // initializer does not call the setter.
        text = text
    }

    fun setTextSize(size: Float) {
        setRawTextSize(size)
    }

    fun setTextSize(unit: Int, size: Float) {
        // Converts to pixels with the display metrics, e.g. 24 in COMPLEX_UNIT_DIP at density 2.0
        // gives 48.
        val newSize = TypedValue.applyDimension(unit, size, context.resources.displayMetrics)
        setRawTextSize(newSize)
    }

    private fun setRawTextSize(size: Float) {
        // Skips unchanged sizes so the layout is not rebuilt for nothing.
        if (size != textPaint.textSize) {
            textPaint.textSize = size
            measureContent()
        }
    }

    fun setTextColor(@ColorInt color: Int) {
        val state = ColorStateList.valueOf(color)
        setTextColor(state)
    }

    fun setTextColor(colorStateList: ColorStateList) {
        textColors = colorStateList
        // Applies the new list at once against the drawable's current state.
        updateTextColors(state)
    }

    private fun measureContent() {
        if (text.isEmpty() || textPaint.typeface == null) {
            textLayout = null
            textBounds.setEmpty()
        } else {
            // Uses the single-line width of the whole text, so the layout is as wide as the glyph
            // run.
            val desiredWidth = (Layout.getDesiredWidth(text, textPaint) * 1.0).toInt()
            textLayout = StaticLayout(text, textPaint, desiredWidth, textAlignment, 1.0f, 0.0f, false)
            textBounds.set(0, 0, textLayout!!.width, textLayout!!.height)
        }
        invalidateSelf()
    }

    private fun updateTextColors(stateSet: IntArray): Boolean {
        val newColor = textColors.getColorForState(stateSet, -1)
        return if (textPaint.color != newColor) {
            textPaint.color = newColor
            true
        } else {
            false
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        textBounds.set(bounds)
    }

    override fun isStateful(): Boolean {
        return textColors.isStateful
    }

    /**
     * Returning true when the color changed tells the framework to redraw.
     */
    override fun onStateChange(state: IntArray): Boolean {
        return updateTextColors(state)
    }

    override fun getIntrinsicHeight(): Int {
        return if (textBounds.isEmpty) -1 else textBounds.bottom - textBounds.top
    }

    override fun getIntrinsicWidth(): Int {
        return if (textBounds.isEmpty) -1 else textBounds.right - textBounds.left
    }

    override fun draw(canvas: Canvas) {
        val saveCount = canvas.save()
        // StaticLayout draws at the origin, so the canvas is shifted to the top-left of the bounds
        // and restored afterwards.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        textLayout?.draw(canvas)
        canvas.restoreToCount(saveCount)
    }

    override fun setAlpha(alpha: Int) {
        if (textPaint.alpha != alpha) {
            textPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        if (textPaint.colorFilter != colorFilter) {
            textPaint.colorFilter = colorFilter
        }
    }
}
