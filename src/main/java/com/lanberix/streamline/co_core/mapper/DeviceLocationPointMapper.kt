/*
 * Converts a serialized Position into a DeviceLocationPoint, callable as a static method from Java
 * and as a Kotlin extension.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.core.model.DeviceLocationPoint
import com.lanberix.streamline.domain.entity.serialized.Position

object DeviceLocationPointMapper {

    @JvmStatic
    fun fromPosition(position: Position?): DeviceLocationPoint? {
        if (position == null) return null
        // A position equal to Position.EMPTY maps to DeviceLocationPoint.EMPTY instead of a point
        // with copied fields.
        if (position == Position.EMPTY) return DeviceLocationPoint.EMPTY

        return DeviceLocationPoint().apply {
            latitude = position.latitude
            longitude = position.longitude
            altitude = position.altitude
            rssi = position.rssi
            cell = position.cell
            accuracy = position.accuracy
            provider = position.provider
        }
    }
}

/**
 * With a non-null receiver this never returns null, because fromPosition returns null only for a
 * null position.
 */
fun Position.toDeviceLocationPoint(): DeviceLocationPoint? = DeviceLocationPointMapper.fromPosition(this)
