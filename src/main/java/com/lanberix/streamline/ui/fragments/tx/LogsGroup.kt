/*
 * Turns log items into dialog variants that carry each log's id and show its file name, and treats
 * the first entry as the selected one.
 */
package com.lanberix.streamline.ui.fragments.tx

import com.lanberix.streamline.ui.dialog.VariantDialogFragment
import com.lanberix.streamline.ui.fragments.logs.LogItem

class LogsGroup(
    logs: List<LogItem>
) : VariantDialogFragment.VariantGroup {

    private var items: MutableList<LogVariant> = logs.map {
        LogVariant(it.id, it.fileName)
    }.toMutableList()

    /**
     * Linear search that returns null when no variant has the id, or the first match if ids
     * repeat.
     */
    fun getLog(variantId: Int): LogVariant? {
        return items.find { it.getVariantId() == variantId }
    }

    override fun getVariants(): List<VariantDialogFragment.VariantGroup.VariantItem> {
        return items
    }

    /**
     * Any non-empty list counts as having a selection, matching getSelectedValue.
     */
    override fun hasSelectedVariant(): Boolean {
        return items.size != 0
    }

    override fun getSelectedValue(): VariantDialogFragment.VariantGroup.VariantItem? {
        if (items.isEmpty()) return null
        return items.first()
    }
}
