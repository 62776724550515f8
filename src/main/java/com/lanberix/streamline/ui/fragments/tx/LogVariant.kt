/*
 * Wraps a log's id and display string as a selectable dialog item, returning both unchanged.
 */
package com.lanberix.streamline.ui.fragments.tx

import com.lanberix.streamline.ui.dialog.VariantDialogFragment

class LogVariant(
    private val id: Int,
    private val value: String
) : VariantDialogFragment.VariantGroup.VariantItem {
    override fun getValueFromString(): String {
        return value
    }

    override fun getVariantId(): Int {
        return id
    }

    /**
     * Log entries are leaves, so there are no sub-variants.
     */
    override fun getSubVariants(): List<VariantDialogFragment.VariantGroup.VariantItem> {
        return listOf()
    }
}
