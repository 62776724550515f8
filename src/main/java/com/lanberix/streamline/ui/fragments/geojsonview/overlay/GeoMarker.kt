/*
 * Draws a marker whose icon is sized in ground meters rather than pixels, so it scales with zoom,
 * and is rotated by its bearing. Size comes from setDimensions; given only a height, the width is
 * derived from the icon's aspect ratio at first draw.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect

import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Marker

/**
 * Marker implementation for adjustable width and height.
 */
class GeoMarker(map: MapView, isDraggable: Boolean = false) : Marker(map), DraggableOverlay {
    /**
     * Ground sizes in meters; a width of -1 means it is still to be derived from the height.
     */
    var mWidth = 10.0f
    var mHeight = -1.0f
    var mSouthEastPixels = Point()

    init {
        mDraggable = isDraggable
        infoWindow = null
        mPanToView = false
        setAnchor(0.5f, 0.5f)
    }

    override fun draw(canvas: Canvas?, pj: Projection) {
        if (mIcon != null && canvas != null) {
            pj.toPixels(mPosition, mPositionPixels)
            val canvasBounds = Rect(0, 0, canvas.width, canvas.height)
            // A marker whose anchor is off the canvas is not drawn at all.
            if (!canvasBounds.contains(mPositionPixels.x, mPositionPixels.y)) {
                return
            }
            computeWidth()
            // Walking half the width east and then half the height south gives the icon's
            // south-east corner, and its pixel offset from the anchor is the icon's half-size in
            // pixels.
            val pEast = mPosition.destinationPoint((mWidth / 2.0f).toDouble(), 90.0)
            val pSouthEast = pEast.destinationPoint((mHeight / 2.0f).toDouble(), -180.0)
            pj.toPixels(pSouthEast, mSouthEastPixels)
            val hWidth = mSouthEastPixels.x - mPositionPixels.x
            val hHeight = mSouthEastPixels.y - mPositionPixels.y
            // Icons under 4 pixels in both directions are skipped.
            if (maxOf(hHeight, hWidth) < 4) return
            mIcon!!.setBounds(-hWidth, -hHeight, hWidth, hHeight)
            drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y, false, -mBearing)
            return
        }
    }

    private fun computeWidth() {
        if (mWidth == -1.0f && this.mIcon != null) {
            val icon = this.mIcon
            // Example: height 20 and a 64 by 32 icon give width 20 * 64 / 32 = 40; this runs once,
            // since mWidth is then no longer -1.
            if (icon!!.intrinsicHeight > 0.0001f) {
                mWidth = mHeight * icon.intrinsicWidth.toFloat() / icon.intrinsicHeight.toFloat()
            }
        }
    }

    fun setDimensions(height: Float) {
        mWidth = -1.0f
        mHeight = height
    }

    fun setDimensions(width: Float, height: Float) {
        mWidth = width
        mHeight = height
    }

    fun setBearing(bearing: Float) {
        mBearing = bearing
    }
}
