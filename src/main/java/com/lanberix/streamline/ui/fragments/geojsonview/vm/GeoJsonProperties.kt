/*
 * Holds the point and line defaults and the draw flag taken from root properties.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

data class GeoJsonProperties(
    val pointDefault: Map<String, Any?> = mapOf(),
    val lineDefault: Map<String, Any?> = mapOf(),
    val isDrawEnabled: Boolean = false,
)
