/*
 * Converts a core tile description into the domain tile, copying mode, height and rows as they
 * are.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceDataTile
import com.lanberix.streamline.domain.entity.AppearanceDataTile as EntityAppearanceDataTile
import com.lanberix.streamline.domain.entity.TileProps as EntityTileProps

object AppearanceDataTileMapper {

    fun map(tile: AppearanceDataTile): EntityAppearanceDataTile {
        return EntityAppearanceDataTile(
            tileMode = tile.tileMode,
            tileHeight = tile.tileHeight,
            rows = tile.rows,
            props = tile.props?.toDomain() ?: EntityTileProps.EMPTY
        )
    }

}
