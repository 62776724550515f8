/*
 * Callbacks for GeoJSON changes, rebuilds of the feature cache with possibly null features, and
 * per-feature highlight toggles.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.google.gson.JsonArray

interface GeoJsonListener {
    fun onChanged()
    fun onRebuildCache(features: JsonArray?)
    fun onFeatureHighlighted(featureId: String, highlighted: Boolean)
}
