/*
 * Receives feature-level map events keyed by string id and coordinates: taps, long presses, edits
 * that report the full point list, line vertex picks, cluster taps given as a bounding box, and
 * deselection.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.selectable

import com.lanberix.streamline.data.record.repository.GeoPoint

interface OnFeatureSelectListener {
    val canSelectFeature: Boolean

    val isLongClickable: Boolean

    fun onSelect(id: String, latitude: Double, longitude: Double)

    fun onUpdate(id: String, points: List<GeoPoint>)

    fun onLineVertexSelected(latitude: Double, longitude: Double)

    fun onClusterClick(
        latNorth: Double,
        latSouth: Double,
        lonEast: Double,
        lonWest: Double
    )

    fun onDeselect()

    fun onLongPress(id: String, latitude: Double, longitude: Double)
}
