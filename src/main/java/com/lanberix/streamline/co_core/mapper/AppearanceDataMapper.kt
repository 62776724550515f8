/*
 * Converts one core AppearanceData into the domain entity field by field, passing every value
 * except the tile through unchanged.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceData
import com.lanberix.streamline.domain.entity.AppearanceData as EntityAppearanceData
import com.lanberix.streamline.domain.entity.AppearanceDataTile as EntityAppearanceDataTile

object AppearanceDataMapper {

    fun map(coreData: AppearanceData): EntityAppearanceData {
        return EntityAppearanceData(
            type = coreData.type,
            filter = coreData.filter,
            model = coreData.model,
            start = coreData.start,
            end = coreData.end,
            duration = coreData.duration,
            resource = coreData.resource,
            tile = coreData.tile?.toDomain() ?: EntityAppearanceDataTile.EMPTY
        )
    }

}
