/*
 * Describes row text styling: color, alignment, bold and italic flags, and the text itself.
 */
package com.lanberix.streamline.domain.entity

data class AppearanceTextRule(
    val id: Int = 0,
    val textColor: String,
    val textAlign: String,
    val bold: Boolean,
    val italic: Boolean,
    val rowText: String,
) {
    companion object {
        /**
         * Placeholder with zero id, both flags off and blank strings.
         */
        val EMPTY: AppearanceTextRule = AppearanceTextRule(0,"","", false, false, "") 
    }
}
