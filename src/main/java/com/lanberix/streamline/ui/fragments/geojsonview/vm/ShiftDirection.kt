package com.lanberix.streamline.ui.fragments.geojsonview.vm

/**
 * Signifies which way the map should shift.
 */
enum class ShiftDirection {
    /**
     * Only vertical shifts exist; no horizontal direction is represented.
     */
    UP, DOWN
}
