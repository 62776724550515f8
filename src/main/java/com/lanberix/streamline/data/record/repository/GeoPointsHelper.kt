/*
 * Shifts coordinates by a degree offset while clamping them to the valid ranges, and compares
 * coordinates within a small tolerance, so that boxes can grow around a point.
 */
package com.lanberix.streamline.data.record.repository

import kotlin.math.abs
import kotlin.math.sign

object GeoPointsHelper {

    const val LONGITUDE_AMPLITUDE = 180.0
    const val LATITUDE_AMPLITUDE = 90.0

    const val COORDINATES_COMPARE_EPSILON = 1e-7

    fun moveLatitude(latitude: Double, value: Double): Double {
        val newLatitude = latitude + value
        // Out-of-range results clamp to the boundary and keep their sign: 89.5 moved by 1.0 gives
        // 90.5, which becomes 90.0; longitude is clamped the same way, not wrapped.
        return if (abs(newLatitude) < LATITUDE_AMPLITUDE) newLatitude
        else LATITUDE_AMPLITUDE * sign(newLatitude)
    }

    fun moveLongitude(longitude: Double, value: Double): Double {
        val newLongitude = longitude + value
        return if (abs(newLongitude) < LONGITUDE_AMPLITUDE) newLongitude
        else LONGITUDE_AMPLITUDE * sign(newLongitude)
    }

    fun equals(lat1: Double, long1: Double, lat2: Double, long2: Double) =
        coordinateEquals(lat1, lat2) && coordinateEquals(long1, long2)

    fun coordinateEquals(x: Double, y: Double) = abs(x - y) < COORDINATES_COMPARE_EPSILON

}

fun GeoPoint.moveLatitude(value: Double) =
    GeoPointsHelper.moveLatitude(latitude, value)

fun GeoPoint.moveLongitude(value: Double) =
    GeoPointsHelper.moveLongitude(longitude, value)
