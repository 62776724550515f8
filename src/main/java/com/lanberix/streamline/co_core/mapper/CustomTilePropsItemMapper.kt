/*
 * Maps a domain TilePropsItem to the appearance TilePropsItem by copying its name and mapping each
 * option, with null options giving an empty list.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.TilePropsItem

object CustomTilePropsItemMapper {

    fun map(item: com.lanberix.streamline.domain.entity.TilePropsItem) = TilePropsItem().apply {
        name = item.name
        options = ArrayList((item.options ?: emptyList()).map { CustomTilePropsOptionMapper.map(it) })
    }

}
