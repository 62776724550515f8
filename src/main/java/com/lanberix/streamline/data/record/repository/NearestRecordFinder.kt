/*
 * Contract for finding the record whose latitude and longitude fields lie closest to a point.
 */
package com.lanberix.streamline.data.record.repository

import com.lanberix.streamline.domain.entity.Record

interface NearestRecordFinder {
    fun find(
        model: Int,
        server: String,
        latitudeId: Int,
        longitudeId: Int,
        latitude: Double,
        longitude: Double
    ): Record?
}
