/*
 * Highlighted feature id plus an optional point on a line, both empty by default.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.data.record.repository.GeoPoint

data class HighlightedFeature(val featureId: String = "",
                              val linePoint: GeoPoint? = null)
