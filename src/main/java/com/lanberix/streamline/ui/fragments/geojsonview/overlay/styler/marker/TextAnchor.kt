package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler.marker

/**
 * Label anchors of the "p-text-anchor" feature property: the side of the label that sits on the
 * icon's center.
 */
enum class TextAnchor(val description: String) {
    CENTER("center"),
    LEFT("left"),
    RIGHT("right"),
    TOP("top"),
    BOTTOM("bottom"),
    TOP_LEFT("top-left"),
    TOP_RIGHT("top-right"),
    BOTTOM_LEFT("bottom-left"),
    BOTTOM_RIGHT("bottom-right"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Returns null when the value matches no anchor; case and surrounding blanks are ignored.
         */
        @JvmStatic
        fun find(value: String?): TextAnchor? {
            val key = value?.trim()?.lowercase() ?: return null
            return values().firstOrNull { it.description == key }
        }
    }
}
