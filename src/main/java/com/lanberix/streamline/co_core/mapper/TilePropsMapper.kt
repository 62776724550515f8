/*
 * Converts appearance tile properties into the domain TileProps, replacing any missing side,
 * background or border with TilePropsItem.EMPTY so no part is null.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.domain.entity.TileProps
import com.lanberix.streamline.domain.entity.TilePropsItem

object TilePropsMapper {

    fun map(props: com.lanberix.streamline.co_core.ext.appearance.TileProps): TileProps {
        return TileProps(
            props.side?.toDomain() ?: TilePropsItem.EMPTY,
            props.background?.toDomain() ?: TilePropsItem.EMPTY,
            props.border?.toDomain() ?: TilePropsItem.EMPTY
        )
    }

}
