/*
 * Groups child map overlays into one overlay kept in ascending z-index order. Each child goes into
 * the manager list at a position found by searching a parallel list of z-indexes, and both lists
 * must change together at the same positions. Drawing, taps and detach are passed on to the
 * manager, and the folder's own bounds are rebuilt after inserts as the union of its children.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import android.graphics.Canvas
import android.util.Log
import android.view.MotionEvent

import com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable.ClickableOverlayManager

import org.osmdroid.util.BoundingBox
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus
import org.osmdroid.views.overlay.Overlay

import kotlin.math.min

/**
 * An overlay that keeps its contained overlays ordered by z-index.
 */
class FolderZOverlay : Overlay() {

    private var mOverlayManager: ClickableOverlayManager = ClickableOverlayManager()
    /**
     * Parallel to the manager: entry i is the z-index of overlay i, and the list stays sorted
     * ascending.
     */
    private val zIndexes = mutableListOf<Int>()

    val items: List<Overlay> get() = mOverlayManager

    inline fun <reified T : Overlay> findOverlaysByType(): List<T> {
        return items.filterIsInstance<T>()
    }

    inline fun <reified T : Overlay> findOverlayByType(): T? {
        return items.find { it is T } as? T
    }

    fun find(id: String, mapView: MapView): Overlay? {
        return mOverlayManager.findOverlay(id, mapView)
    }

    /**
     * Recomputes bounds at once; insertAll does that only once for a whole batch.
     */
    fun insert(item: Overlay, zIndex: Int) {
        val index = findInsertIndex(zIndex)
        add(index, item, zIndex)
    }

    /**
     * Sorting first (stable, so equal z-indexes keep list order) places every item in order, and
     * bounds are rebuilt once after all adds rather than after each one.
     */
    fun insertAll(items: List<Pair<Overlay, Int>>) {
        items.sortedBy { it.second }.forEach {
            val index = findInsertIndex(it.second)
            add(index, it.first, it.second, true)
        }
        recalculateBounds()
    }

    /**
     * Returns the first position whose z-index is greater, so an equal z-index goes after the
     * existing ones. Example: zIndexes [0, 2, 2, 5] and zIndex 2 give 3; zIndex 9 gives 4, the
     * end.
     */
    private fun findInsertIndex(zIndex: Int): Int {
        if (zIndexes.isEmpty()) return 0
        var index = 0
        for (i in zIndexes) {
            if (i > zIndex) return index
            index++
        }
        return zIndexes.size
    }

    private fun add(index: Int, item: Overlay, zIndex: Int, deferBounds: Boolean = false) {
        // Clamps the position to the manager's size so add never gets an index past the end.
        val safeIndex = min(index, mOverlayManager.size)
        mOverlayManager.add(safeIndex, item)
        zIndexes.add(safeIndex, zIndex)
        if (!deferBounds) {
            recalculateBounds()
        }
    }

    /**
     * Unions the children's extents: each item of an itemized overlay counts as a zero-size box at
     * its point, and other overlays give their own bounds. With no children, or only empty
     * itemized ones, the inverted start box is kept as it is.
     */
    private fun recalculateBounds() {
        // Start from an inverted box so that any contained bounds widen it
        var latS = 85.05112877980658
        var lonW = 180.0
        var latN = -latS
        var lonE = -180.0
        mOverlayManager.forEach { gp ->
            when (gp) {
                is ItemizedOverlayWithFocus<*> -> {
                    if (gp.size() > 0) {
                        for (i in 0 until gp.size()) {
                            gp.getItem(i)?.let {
                                val bb = BoundingBox(
                                    it.point.latitude,
                                    it.point.longitude,
                                    it.point.latitude,
                                    it.point.longitude
                                )
                                latS = minOf(latS, bb.latSouth)
                                lonW = minOf(lonW, bb.lonWest)
                                latN = maxOf(latN, bb.latNorth)
                                lonE = maxOf(lonE, bb.lonEast)
                            }
                        }
                    }
                }

                else -> {
                    val bb: BoundingBox = gp.bounds
                    latS = minOf(latS, bb.latSouth)
                    lonW = minOf(lonW, bb.lonWest)
                    latN = maxOf(latN, bb.latNorth)
                    lonE = maxOf(lonE, bb.lonEast)
                }
            }
        }
        // osmdroid's BoundingBox takes north, east, south, west in that order.
        mBounds = BoundingBox(latN, lonE, latS, lonW)
    }

    fun remove(id: String) {
        // A negative index means no overlay had that id, so nothing else changes; otherwise the
        // same position is dropped from zIndexes to keep both lists aligned.
        val index = mOverlayManager.removeOverlay(id)
        if (index >= 0) {
            if (index >= zIndexes.size) {
                // This shouldn't happen since the overlay manager and zIndexes should be in sync
                Log.e("FolderZOverlay", "Invalid index: $index, zIndexes size: ${zIndexes.size}")
            }
            zIndexes.removeAt(index)
        }
    }

    override fun draw(pCanvas: Canvas, pProjection: Projection) {
        mOverlayManager.onDraw(pCanvas, pProjection)
    }

    override fun draw(pCanvas: Canvas, pMapView: MapView, pShadow: Boolean) {
        if (pShadow)
            return
        mOverlayManager.onDraw(pCanvas, pMapView)
    }

    override fun onSingleTapUp(e: MotionEvent, mapView: MapView): Boolean {
        // When disabled, returning false leaves the event to other overlays; the handlers below do
        // the same.
        return if (isEnabled) mOverlayManager.onSingleTapUp(e, mapView) else false
    }

    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        return if (isEnabled) mOverlayManager.onSingleTapConfirmed(e, mapView) else false
    }

    override fun onLongPress(e: MotionEvent, mapView: MapView): Boolean {
        return if (isEnabled) mOverlayManager.onLongPress(e, mapView) else false
    }

    override fun onTouchEvent(e: MotionEvent, mapView: MapView): Boolean {
        return if (isEnabled) mOverlayManager.onTouchEvent(e, mapView) else false
    }

    override fun onDetach(mapView: MapView?) {
        mOverlayManager.onDetach(mapView)
    }

    fun clear() {
        val clearedCount = items.size
        // Children are detached with no map view before the lists are emptied; bounds are left as
        // they were.
        items.forEach { it.onDetach(null) }
        mOverlayManager.clear()
        zIndexes.clear()
        // Force garbage collection if we're clearing a large number of overlays
        if (clearedCount > 1000) {
            System.gc()
        }
    }
}
