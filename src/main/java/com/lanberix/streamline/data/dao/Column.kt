/*
 * Describes one table column: name, SQL type, primary-key and index flags.
 */
package com.lanberix.streamline.data.dao

data class Column(
    val name: String,
    val type: String,
    var primaryKey: Boolean = false,
    var index: Boolean = false,
)
