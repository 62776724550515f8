/*
 * Exposes optional minimum and maximum zoom values as nullable doubles.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

interface ZoomRange {
    val minZoom: Double?
    val maxZoom: Double?
}
