package com.lanberix.streamline.ui.fragments.geojsonview.overlay

import com.lanberix.streamline.data.record.repository.GeoPoint

/**
 * An overlay shown over a selected feature so the user can move it; reports the feature id and its
 * points after each edit.
 */
interface EditableWrapper {

    val id: String

    val points: List<GeoPoint>

    interface OnDragListener {
        fun onMarkerDragEnd()
    }
}
