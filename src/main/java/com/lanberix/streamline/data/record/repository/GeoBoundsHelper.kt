/*
 * Recognises a bounds box that has grown to cover the whole globe, with its north-east corner at
 * (90, 180) and its south-west corner at (-90, -180), using the shared coordinate tolerance.
 */
package com.lanberix.streamline.data.record.repository

import com.lanberix.streamline.data.record.repository.GeoPointsHelper.LATITUDE_AMPLITUDE
import com.lanberix.streamline.data.record.repository.GeoPointsHelper.LONGITUDE_AMPLITUDE
import com.lanberix.streamline.data.record.repository.GeoPointsHelper.coordinateEquals

object GeoBoundsHelper {

    fun isWholeWorld(bounds: RecordsGeoBounds): Boolean =
        bounds.northEast.isWorldNorthEast() && bounds.southWest.isWorldSouthWest()

    private fun GeoPoint.isWorldNorthEast() =
        coordinateEquals(latitude, LATITUDE_AMPLITUDE) && coordinateEquals(
            longitude,
            LONGITUDE_AMPLITUDE
        )

    private fun GeoPoint.isWorldSouthWest() =
        coordinateEquals(latitude, -LATITUDE_AMPLITUDE) && coordinateEquals(
            longitude,
            -LONGITUDE_AMPLITUDE
        )

}

/**
 * The finder's widening loops call this form to know when no larger box is possible.
 */
fun RecordsGeoBounds.isWholeWorld() =
    GeoBoundsHelper.isWholeWorld(this)
