/*
 * Three zoom modes: disabled, zoom to user position, or default level.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

enum class ZoomState {
    DISABLED, ZOOM_TO_USER_POSITION, ZOOM_TO_DEFAULT_LEVEL
}
