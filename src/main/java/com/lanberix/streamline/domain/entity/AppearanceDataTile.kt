/*
 * Tile settings for an appearance entry; its properties default to null or zero.
 */
package com.lanberix.streamline.domain.entity

data class AppearanceDataTile(
    var tileMode: String? = null,
    var tileHeight: Int = 0,
    var rows: String? = null,
    var props: TileProps? = null,
) {
    companion object {
        /**
         * Shared instance with var properties, so changing it changes it for every holder.
         */
        val EMPTY = AppearanceDataTile(
            tileMode = "",
            tileHeight = 0,
            rows = "",
            props = TileProps.EMPTY,
        )
    }
}
