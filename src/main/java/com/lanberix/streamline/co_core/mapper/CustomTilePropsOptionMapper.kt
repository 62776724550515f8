/*
 * Copies color, name, rule and width from a domain TilePropsOption onto a new appearance
 * TilePropsOption; the domain type is written in full because both share the simple name.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.TilePropsOption

object CustomTilePropsOptionMapper {

    fun map(option: com.lanberix.streamline.domain.entity.TilePropsOption) = TilePropsOption().apply {
        color = option.color
        name = option.name
        rule = option.rule
        width = option.width
    }

}
