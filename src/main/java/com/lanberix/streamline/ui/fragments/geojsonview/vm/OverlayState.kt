package com.lanberix.streamline.ui.fragments.geojsonview.vm

/**
 * State of overlay building.
 */
enum class OverlayState {
    /**
     * BUILDING_OVERLAY while an overlay is being built, READY_OVERLAY otherwise.
     */
    READY_OVERLAY, BUILDING_OVERLAY
}
