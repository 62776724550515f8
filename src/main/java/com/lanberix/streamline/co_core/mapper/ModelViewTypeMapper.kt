/*
 * Translates core view types into domain view types one constant at a time, with a nullable entry
 * point that supplies a default.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.domain.entity.ModelViewType

object ModelViewTypeMapper {

    fun mapNullable(customViewType: CustomViewType?): ModelViewType {
        // A null type maps to UNKNOWN.
        return customViewType?.let { map(it) } ?: ModelViewType.UNKNOWN
    }

    fun map(customViewType: CustomViewType): ModelViewType {
        // The when expression has no else branch, so a new CustomViewType constant stops
        // compilation here until it is mapped.
        return when (customViewType) {
            CustomViewType.CLIENT -> ModelViewType.CLIENT
            CustomViewType.NOTIFICATION_PANEL -> ModelViewType.NOTIFICATION_PANEL
            CustomViewType.MAP -> ModelViewType.MAP
            CustomViewType.MAP_CO2 -> ModelViewType.MAP_CO2
            CustomViewType.CALENDAR -> ModelViewType.CALENDAR
            CustomViewType.CO_REPORT -> ModelViewType.CO_REPORT
            CustomViewType.CARD -> ModelViewType.CARD
        }
    }
}
