/*
 * Builds a core AppearanceDataTile from the domain tile by copying mode, height and rows; props
 * are converted only when present and stay null otherwise.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.AppearanceDataTile

object CustomAppearanceDataTileMapper {
    fun map(tile: com.lanberix.streamline.domain.entity.AppearanceDataTile) = AppearanceDataTile().apply {
        tileMode = tile.tileMode
        tileHeight = tile.tileHeight
        rows = tile.rows
        props = tile.props?.toCore()
    }
}
