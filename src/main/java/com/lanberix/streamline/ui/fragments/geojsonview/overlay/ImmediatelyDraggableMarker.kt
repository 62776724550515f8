/*
 * Lets a highlighted marker be dragged as soon as a finger lands on it, without a long press
 * first. A touch-down inside the marker's touch area starts the drag, moves follow the finger and
 * a touch-up ends it, and the drag listener is told at each step. Returning true claims each of
 * these events while the drag lasts.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.view.MotionEvent

import com.lanberix.streamline.ui.utils.OSMapUtils

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * An OSMap overlay which marker can be dragged to a new position. It can be dragged without
 * having to long-press on the marker, which is otherwise the normal behavior.
 */
class ImmediatelyDraggableMarker(mapView: MapView) : Marker(mapView) {

    /**
     * Dragging is only possible while this is true; otherwise every touch is left to the map.
     */
    var isHighlighted = false

    init {
        infoWindow = null
        mPanToView = false
        setAnchor(0.5f, 0.5f)
    }

    override fun onSingleTapConfirmed(event: MotionEvent, mapView: MapView): Boolean {
        // The tap pixel is turned into a geo point and tested against the marker's position; the
        // same test decides whether a touch-down starts a drag.
        return OSMapUtils.insideTouchArea(mapView, (mapView.projection.fromPixels(
            event.x.toInt(),
            event.y.toInt()
        ) as GeoPoint), position)
    }

    override fun onTouchEvent(event: MotionEvent, mapView: MapView): Boolean {
        if (!isHighlighted) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (onSingleTapConfirmed(event, mapView)) {
                    mIsDragged = true
                    closeInfoWindow()
                    if (mOnMarkerDragListener != null) {
                        mOnMarkerDragListener.onMarkerDragStart(this)
                    }
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (mIsDragged) {
                    mIsDragged = false
                    if (mOnMarkerDragListener != null) {
                        mOnMarkerDragListener.onMarkerDragEnd(this)
                    }
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (mIsDragged) {
                    moveToEventPosition(event, mapView)
                    if (mOnMarkerDragListener != null) {
                        mOnMarkerDragListener.onMarkerDrag(this)
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returning false turns off the base Marker's long-press drag.
     */
    override fun onLongPress(event: MotionEvent?, mapView: MapView?): Boolean {
        return false
    }
}
