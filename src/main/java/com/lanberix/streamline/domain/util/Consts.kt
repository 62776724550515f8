/*
 * Holds shared date pattern strings; two include a numeric zone offset.
 */
package com.lanberix.streamline.domain.util

object Consts {
    const val DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z"
    const val ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    const val DATE_FORMAT = "yyyy-MM-dd"
}
