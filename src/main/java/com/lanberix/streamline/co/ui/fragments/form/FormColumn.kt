/*
 * Holds one form column: an optional title, appearance and embedded view, plus its list items.
 */
package com.lanberix.streamline.co.ui.fragments.form

import com.lanberix.streamline.co_core.form.EmbeddedView
import com.lanberix.streamline.co_core.form.FormAppearance

data class FormColumn constructor(
    val title: String?,
    var appearance: FormAppearance?,
    var embeddedView: EmbeddedView?,
    var items: List<FormListItem> = listOf()
) {

    /**
     * Creates an empty column with no title, appearance or embedded view.
     */
    constructor(): this(null, null, null, listOf())

    constructor(items: List<FormListItem>): this(items = items, title = null, appearance = null, embeddedView = null)

    /**
     * Read from the current list on every access, so it follows any reassignment of items.
     */
    val itemsCount: Int
        get() = items.size
}
