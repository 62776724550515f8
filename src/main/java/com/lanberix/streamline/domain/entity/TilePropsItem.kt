/*
 * Names a tile style part and holds its options, empty by default.
 */
package com.lanberix.streamline.domain.entity

data class TilePropsItem(
    var name    : String? = null,
    var options : List<TilePropsOption>? = emptyList()
) {
    companion object {
        val EMPTY = TilePropsItem("", emptyList())
    }
}
