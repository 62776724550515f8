package com.lanberix.streamline.domain.entity

import java.util.HashMap

/**
 * value maps locale keys to text; as a HashMap it stays mutable.
 */
data class Translation(
    val server  : String,
    val modelId : Int,
    val name    : String,
    val value   : HashMap<String, String>
)
