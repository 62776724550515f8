@file:JvmName("DeviceLocationPointMapperKt")

package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.core.model.DeviceLocationPoint
import com.lanberix.streamline.domain.entity.serialized.Position

/**
 * The receiver is non-null, so this never returns null, even though the type is nullable.
 */
fun Position.toDeviceLocationPoint(): DeviceLocationPoint? = DeviceLocationPointMapper.fromPosition(this)
