/*
 * Holds DraggableOverlayItem entries in an osmdroid focus overlay. Its gesture listener returns
 * true for every single tap and long press and does nothing else. getAllItems reads the items back
 * by index. On detach, each item releases its marker before the base overlay detaches.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import java.util.LinkedList

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus

class DraggableItemizedOverlay(mapView: MapView): ItemizedOverlayWithFocus<DraggableOverlayItem>(
    mapView.context,
    LinkedList<DraggableOverlayItem>() as MutableList<DraggableOverlayItem>,
    object: ItemizedIconOverlay.OnItemGestureListener<DraggableOverlayItem> {
        override fun onItemSingleTapUp(index: Int, item: DraggableOverlayItem): Boolean {
            return true
        }

        override fun onItemLongPress(index: Int, item: DraggableOverlayItem): Boolean {
            return true
        }
    }
) {
    init {
        // Tapping an item gives it focus.
        this.mFocusItemsOnTap = true
    }

    fun getAllItems(): List<DraggableOverlayItem> {
        // Walks indices 0 until size() and drops null items.
        return (0 until this.size()).mapNotNull { getItem(it) }
    }

    override fun onDetach(mapView: MapView?) {
        mItemList?.forEach { it.onDetach() }
        super.onDetach(mapView)
    }
}
