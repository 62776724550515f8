/*
 * Builds an Android Location from a serialized Position; the extension function is a shorthand for
 * the same mapping.
 */
package com.lanberix.streamline.co_core.mapper

import android.location.Location

import com.lanberix.streamline.domain.entity.serialized.Position

object LocationMapper {

    fun fromPosition(position: Position): Location {
        return Location(position.provider).apply {
            latitude = position.latitude
            longitude = position.longitude
            altitude = position.altitude
            // Location stores accuracy as a Float, hence the conversion.
            accuracy = position.accuracy.toFloat()
        }
    }
}

fun Position.toLocation(): Location {
    return LocationMapper.fromPosition(this)
}
