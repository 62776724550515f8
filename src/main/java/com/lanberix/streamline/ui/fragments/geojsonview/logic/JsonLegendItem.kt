package com.lanberix.streamline.ui.fragments.geojsonview.logic

/**
 * Defines the common properties of a [JsonLegendItem] to assist with parsing
 */
internal interface JsonLegendItem {
    val id: String?
    /**
     * Null when the source JSON has no visibility key.
     */
    val visible: Byte?
}
