/*
 * Builds a domain Position from a device location point, copying the coordinates, accuracy, cell
 * and rssi as they are, or returns null when there is no point.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.core.model.DeviceLocationPoint
import com.lanberix.streamline.domain.entity.serialized.Position

object PositionMapper {

    fun fromDeviceLocationPoint(from: DeviceLocationPoint?) = from?.let {
        // Time is always written as 0L, and a null provider becomes an empty string.
        Position(
            latitude = it.latitude,
            longitude = it.longitude,
            altitude = it.altitude,
            accuracy = it.accuracy,
            cell = it.cell,
            rssi = it.rssi,
            time = 0L,
            provider = it.provider.orEmpty(),
        )
    }

}
