package com.lanberix.streamline.ui.fragments.geojsonview.vm

/**
 * Parsed components of geojson.
 *
 * @param geoJson           original geojson
 * @param jsonFeatures      features as json strings
 * @param jsonSections      sections as json strings
 * @param jsonGroups        groups as json strings
 * @param properties        properties extracted during parsing of feature collection
 * @param options           appearance options, can be null
 * @param wasFeatureLimitReached true if the feature limit was reached
 */
data class ParsedGeoJson(
    val geoJson: String,
    val jsonFeatures: List<String>,
    val jsonSections: List<String>,
    val jsonGroups: List<String>,
    val properties: GeoJsonProperties,
    val options: AppearanceOptions? = null,
    val wasFeatureLimitReached: Boolean = false
)
