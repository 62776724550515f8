/*
 * Expandable group of form list items that also carries a header appearance and an optional
 * embedded view.
 */
package com.lanberix.streamline.co.ui.fragments.form

import com.lanberix.streamline.co_core.form.EmbeddedView
import com.lanberix.streamline.ui.adapter.expandable.ExpandableGroup

class ExpandableSection(title: String?,
                        var appearance: HeaderAppearance?,
                        items: List<out FormListItem>,
                        var embeddedView: EmbeddedView?)
    : ExpandableGroup<FormListItem>(items, true) {
    init {
        // A null title leaves the title that ExpandableGroup already has.
        title?.let { this.title = it }
    }
}
