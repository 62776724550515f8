/*
 * Form section holding items directly and within columns; getAllItems returns direct items first,
 * then each column's items in order.
 */
package com.lanberix.streamline.co.ui.fragments.form

import com.lanberix.streamline.co_core.form.EmbeddedView
import com.lanberix.streamline.co_core.form.FormAppearance

data class FormSection @JvmOverloads constructor(
    val title: String?,
    var appearance: FormAppearance?,
    var embeddedView: EmbeddedView?,
    var items: List<FormListItem> = listOf(),
    var columns: List<FormColumn> = listOf()
) {
    constructor(items: List<FormListItem>) : this(null, null, null, items)

    fun getAllItems(): List<FormListItem> {
        return items + columns.flatMap { it.items }
    }

    fun isSingleColumn(): Boolean {
        // True only when content comes from exactly one place, so two columns, or items plus a
        // column, or nothing at all, give false.
        return (items.isEmpty() && columns.size == 1) || (items.isNotEmpty() && columns.isEmpty())
    }
}
