/*
 * Builds a core TileProps from the domain one, converting background, border and side through
 * toCore and keeping nulls as null.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.ext.appearance.TileProps

object CoreTilePropsMapper {

    fun map(props: com.lanberix.streamline.domain.entity.TileProps): TileProps {
        return TileProps().apply {
            background = props.background?.toCore()
            border = props.border?.toCore()
            side = props.side?.toCore()
        }
    }
}
