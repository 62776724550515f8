package com.lanberix.streamline.co_core.mapper

import android.location.Location

import com.lanberix.streamline.domain.entity.serialized.Position

/**
 * Extension shortcut delegating to LocationMapper.fromPosition with no added logic.
 */
fun Position.toLocation(): Location {
    return LocationMapper.fromPosition(this)
}
