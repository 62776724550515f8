/*
 * Maps each domain AppearanceType case to the core case of the same name.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.domain.entity.AppearanceType

object CustomAppearanceTypeMapper {
    /**
     * There is no else branch: the when is exhaustive, so adding a domain case fails to compile
     * until it is mapped here.
     */
    fun map(appearanceType: AppearanceType) = when (appearanceType) {
        AppearanceType.MAP -> com.lanberix.streamline.co_core.ext.appearance.AppearanceType.MAP
        AppearanceType.CALENDAR ->
            com.lanberix.streamline.co_core.ext.appearance.AppearanceType.CALENDAR
        AppearanceType.CALENDAR_CO2 ->
            com.lanberix.streamline.co_core.ext.appearance.AppearanceType.CALENDAR_CO2
        AppearanceType.GRID -> com.lanberix.streamline.co_core.ext.appearance.AppearanceType.GRID
        AppearanceType.UNKNOWN -> com.lanberix.streamline.co_core.ext.appearance.AppearanceType.UNKNOWN
    }
}
