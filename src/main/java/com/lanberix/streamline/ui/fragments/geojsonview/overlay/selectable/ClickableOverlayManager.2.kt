package com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable

import org.osmdroid.views.overlay.ItemizedOverlayWithFocus
import org.osmdroid.views.overlay.OverlayItem

/**
 * Returns the first item whose uid equals id, or null when no item matches.
 */
fun <T : OverlayItem> ItemizedOverlayWithFocus<T>.find(id: String): T? {
    var index = 0

    while (index < size()) {
        if (getItem(index).uid == id) break
        index++
    }

    return if (index < size()) getItem(index) else null
}

/**
 * Linear scan by uid; -1 when absent.
 */
fun <T : OverlayItem> ItemizedOverlayWithFocus<T>.indexOf(id: String): Int {
    var index = 0

    while (index < size()) {
        if (getItem(index).uid == id) break
        index++
    }

    return if (index < size()) index else -1
}

fun <T : OverlayItem> ItemizedOverlayWithFocus<T>.isEmpty() = size() == 0
