/*
 * Records freehand strokes into an offscreen bitmap and shows that bitmap, with the live stroke
 * and a circle around the finger drawn on top. Touch events build a smoothed path, which is drawn
 * into the bitmap through the canvas field and reset when the finger lifts. The bitmap comes from
 * onSizeChanged or loadImage. Once it exists, onMeasure fits the view to its aspect ratio.
 */
package com.lanberix.streamline.ui.fragments.signature.views

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class DrawingView : View {
    private val bitmapPaint = Paint(Paint.DITHER_FLAG)
    private val path = Path()
    private val circlePath = Path()
    private val circlePaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLUE
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.MITER
        strokeWidth = 4f
    }
    private val paint = Paint().apply {
        isAntiAlias = true
        isDither = true
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.MITER
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 12f
    }

    constructor(context: Context) : super(context)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(
        context, attrs, defStyle
    )

    private var backgroundColor: Int = Color.WHITE
    private var canvas: Canvas? = null
    private var bitmap: Bitmap? = null
    /**
     * Last accepted touch point. It is the control point of the next curve and the end point of
     * the stroke on lift.
     */
    private var dX = 0f
    private var dY = 0f

    var onChangeListener: OnChangeListener? = null

    /**
     * Only strokes drawn after the change use the new color; strokes already in the bitmap keep
     * theirs.
     */
    var penColor: Int
        get() = paint.color
        set(value) {
            paint.color = value
        }

    /**
     * Strokes are 12 px wide in portrait and 6 px in landscape; only later strokes change width.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        paint.apply {
            strokeWidth = 12f
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                strokeWidth = 6f
            }
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Until a bitmap exists, the default measurement stands. After that, the view shrinks to
        // the bitmap's aspect ratio within the offered size.
        bitmap?.let {
            val widthSize = MeasureSpec.getSize(widthMeasureSpec)
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)
            val scaled = scale(
                bmpWidth = it.width,
                bmpHeight = it.height,
                maxWidth = widthSize,
                maxHeight = heightSize
            )
            setMeasuredDimension(scaled.first, scaled.second)
        }
    }

    /**
     * Fits the bitmap's aspect ratio inside the max box. For example, 400x200 (ratio 2) inside
     * 1000x1000 (ratio 1) keeps width 1000 and gives height 1000 / 2 = 500.
     */
    private fun scale(
        bmpWidth: Int,
        bmpHeight: Int,
        maxWidth: Int,
        maxHeight: Int
    ): Pair<Int, Int> {
        val ratioBitmap = bmpWidth.toFloat() / bmpHeight.toFloat()
        val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()
        var finalWidth = maxWidth
        var finalHeight = maxHeight
        if (ratioMax > ratioBitmap) {
            finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
        } else {
            finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
        }
        return Pair.create(finalWidth, finalHeight)
    }

    /**
     * The first size creates a blank bitmap. Later sizes rescale the existing bitmap, keeping its
     * strokes, only when both width and height differ. The canvas is then rebuilt over whichever
     * bitmap results.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } else if (bitmap!!.width != w && bitmap!!.height != h) {
            bitmap = Bitmap.createScaledBitmap(bitmap!!, w, h, true)
        }
        canvas = Canvas(bitmap!!)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawBitmap(bitmap!!, 0f, 0f, bitmapPaint)
        canvas.drawPath(path, paint)
        canvas.drawPath(circlePath, circlePaint)
    }

    private fun touchStart(x: Float, y: Float) {
        path.reset()
        path.moveTo(x, y)
        dX = x
        dY = y
    }

    private fun touchMove(x: Float, y: Float) {
        val dx = abs(x - dX)
        val dy = abs(y - dY)
        // Moves under 4 px on both axes are ignored. Otherwise the curve ends at the midpoint,
        // with the old point as its control: (10,10) to (20,12) adds a curve ending at (15,11).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            path.quadTo(dX, dY, (x + dX) / 2, (y + dY) / 2)
            dX = x
            dY = y
            circlePath.reset()
            circlePath.addCircle(x, y, 30f, Path.Direction.CW)
        }
    }

    private fun touchUp() {
        path.lineTo(dX, dY)
        canvas?.drawPath(path, paint)
        // kill this so we don't double draw
        path.reset()
        circlePath.reset()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while disabled lets the touch reach other views. Returning true below
        // keeps move and up events coming.
        if (!isEnabled) return false
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStart(x, y)
                invalidate()
            }

            MotionEvent.ACTION_MOVE -> {
                touchMove(x, y)
                // The unfinished path is drawn into the bitmap on every move, not only on lift.
                canvas?.drawPath(path, paint)
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                touchUp()
                invalidate()
            }
        }
        // Runs for every event while enabled, including actions not handled above.
        onChangeListener?.onChange()
        return true
    }

    fun clear() {
// clear the drawing by filling it with the current background color
        setBackgroundColor(backgroundColor)
        invalidate()
    }

    override fun setBackgroundColor(color: Int) {
// remember the color so clear() can reuse it
        backgroundColor = color
        canvas?.drawColor(color)
        super.setBackgroundColor(color)
    }

    fun loadImage(bitmap: Bitmap) {
        // The canvas needs a mutable ARGB_8888 copy to draw on. The argument is recycled
        // afterwards, so the caller must not use it again. If no canvas exists yet, onSizeChanged
        // builds one over this copy.
        val bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        this.bitmap = bitmapCopy
        canvas?.setBitmap(bitmapCopy)
        bitmap.recycle()
        invalidate()
    }

    companion object {
        private const val TOUCH_TOLERANCE = 4f
    }
}
