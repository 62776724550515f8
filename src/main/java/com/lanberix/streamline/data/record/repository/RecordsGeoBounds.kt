/*
 * A box around a center, with its record count and scale.
 */
package com.lanberix.streamline.data.record.repository

data class RecordsGeoBounds(
    var center: GeoPoint,
    var northEast: GeoPoint,
    var southWest: GeoPoint,
    var count: Int = 0,
    var scale: Int = 0
)
