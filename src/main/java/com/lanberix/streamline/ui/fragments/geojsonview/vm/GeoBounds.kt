/*
 * A mutable latitude/longitude box given by its four edges, each zero by default.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

data class GeoBounds(
    var latNorth: Double = 0.0,
    var latSouth: Double = 0.0,
    var lonEast: Double = 0.0,
    var lonWest: Double = 0.0
)
