/*
 * Translates each core appearance type to the domain type with the same name.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceType
import com.lanberix.streamline.domain.entity.AppearanceType as EntityAppearanceType

object AppearanceTypeMapper {

    /**
     * This when has no else branch, so adding a constant to the core enum stops compilation until
     * the new constant is mapped here.
     */
    fun map(appearanceType: AppearanceType): EntityAppearanceType = when (appearanceType) {
        AppearanceType.MAP -> EntityAppearanceType.MAP
        AppearanceType.CALENDAR -> EntityAppearanceType.CALENDAR
        AppearanceType.CALENDAR_CO2 -> EntityAppearanceType.CALENDAR_CO2
        AppearanceType.GRID -> EntityAppearanceType.GRID
        AppearanceType.UNKNOWN -> EntityAppearanceType.UNKNOWN
    }

}
