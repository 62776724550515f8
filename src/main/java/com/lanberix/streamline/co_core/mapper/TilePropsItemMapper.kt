/*
 * Converts a tile property item into its domain form by keeping its name and mapping its options.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.TilePropsItem
import com.lanberix.streamline.domain.entity.TilePropsItem as DomainTilePropsItem

object TilePropsItemMapper {

    /**
     * Null options become an empty list, and options for which TilePropsOptionMapper.map returns
     * null are dropped.
     */
    fun map(item: TilePropsItem) = DomainTilePropsItem(
        name = item.name,
        options = item.options?.mapNotNull(TilePropsOptionMapper::map) ?: emptyList()
    )

}
