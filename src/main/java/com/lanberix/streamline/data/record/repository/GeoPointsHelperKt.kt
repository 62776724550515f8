@file:JvmName("GeoPointsHelperKt")

package com.lanberix.streamline.data.record.repository

/**
 * Returns only the moved coordinate, not a new GeoPoint.
 */
fun GeoPoint.moveLatitude(value: Double) =
    GeoPointsHelper.moveLatitude(latitude, value)

fun GeoPoint.moveLongitude(value: Double) =
    GeoPointsHelper.moveLongitude(longitude, value)
