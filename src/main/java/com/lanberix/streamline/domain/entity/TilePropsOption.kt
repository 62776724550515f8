/*
 * One style option: name, width (0 by default), colour and rule text.
 */
package com.lanberix.streamline.domain.entity

data class TilePropsOption(
    var name  : String? = null,
    var width : Int     = 0,
    var color : String? = null,
    var rule : String?  = null
)
