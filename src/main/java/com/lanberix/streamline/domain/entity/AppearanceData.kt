/*
 * Mutable appearance entry; every property defaults to null except duration, which starts at zero.
 */
package com.lanberix.streamline.domain.entity

data class AppearanceData(
    var type: String? = null,
    var filter: String? = null,
    var model: String? = null,
    var start: String? = null,
    var end: String? = null,
    var duration: Long = 0,
    var resource: String? = null,
    var tile: AppearanceDataTile? = null,
)
