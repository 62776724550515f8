/*
 * Copies name, width, color and rule from an appearance tile option into the domain
 * TilePropsOption, unchanged.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.domain.entity.TilePropsOption

object TilePropsOptionMapper {

    fun map(option: com.lanberix.streamline.co_core.ext.appearance.TilePropsOption): TilePropsOption {
        return TilePropsOption(
            name = option.name, width = option.width, color = option.color, rule = option.rule
        )
    }

}
