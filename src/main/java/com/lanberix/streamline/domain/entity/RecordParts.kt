/*
 * Flags that pick which of a record's six child collections to include, with shared presets built
 * in the companion.
 */
package com.lanberix.streamline.domain.entity

data class RecordParts(
    val attachments: Boolean = true,
    val comments: Boolean = true,
    val dynamicParameters: Boolean = true,
    val flexibleItems: Boolean = true,
    val relatedItems: Boolean = true,
    val rtlItems: Boolean = true
) {
    companion object {
        @JvmStatic
        val FULL = RecordParts()
        
        /**
         * HEADER turns off all six parts.
         */
        @JvmStatic
        val HEADER = RecordParts(
            attachments = false,
            comments = false,
            dynamicParameters = false,
            flexibleItems = false,
            relatedItems = false,
            rtlItems = false
        )
        
        /**
         * DYNAMICS keeps only dynamicParameters on.
         */
        @JvmStatic
        val DYNAMICS = RecordParts(
            attachments = false,
            comments = false,
            dynamicParameters = true,
            flexibleItems = false,
            relatedItems = false,
            rtlItems = false
        )
    }
}
