/*
 * Groups a tile's side, background and border styles; each is mutable and null by default.
 */
package com.lanberix.streamline.domain.entity

data class TileProps(
    var side      : TilePropsItem? = null,
    var background: TilePropsItem? = null,
    var border    : TilePropsItem? = null
) {
    companion object {
        /**
         * Sets every part to an empty item instead of null.
         */
        val EMPTY =
            TileProps(
                side       = TilePropsItem.EMPTY,
                background = TilePropsItem.EMPTY,
                border     = TilePropsItem.EMPTY
            )
    }
}
