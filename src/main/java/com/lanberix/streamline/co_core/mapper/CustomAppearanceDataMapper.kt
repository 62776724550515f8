/*
 * Copies a domain AppearanceData into a new core AppearanceData field by field. A null tile stays
 * null; otherwise the tile is converted by CustomAppearanceDataTileMapper.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceData

object CustomAppearanceDataMapper {
    fun map(data: com.lanberix.streamline.domain.entity.AppearanceData) = AppearanceData().apply {
        filter = data.filter
        end = data.end
        type = data.type
        resource = data.resource
        duration = data.duration
        model = data.model
        start = data.start
        tile = data.tile?.toCore()
    }
}
