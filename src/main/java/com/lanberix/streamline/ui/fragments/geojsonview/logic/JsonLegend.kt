/*
 * Bundles the sections, groups and features that make up one legend.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

internal data class JsonLegend(
    val sections: List<JsonSection>,
    val groups: List<JsonGroup>,
    val features: List<JsonFeature>
)
