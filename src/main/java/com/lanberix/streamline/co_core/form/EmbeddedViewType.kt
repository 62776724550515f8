/*
 * Maps a string id from the data to a view kind; find scans every constant and returns UNKNOWN for
 * any unmatched string.
 */
package com.lanberix.streamline.co_core.form

import kotlin.jvm.JvmStatic

enum class EmbeddedViewType(private val id: String) {
    UNKNOWN("unknown"),
    CURRENT_MODEL("current_model"),
    REFERENCED_MODEL("referenced_model"),
    ANY_MODEL("any_model"),
    PAGE("page");

    companion object {
        @JvmStatic
        fun find(id: String): EmbeddedViewType = values().find { it.id == id } ?: UNKNOWN
    }
}
