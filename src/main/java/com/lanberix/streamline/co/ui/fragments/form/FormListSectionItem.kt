/*
 * Groups form list items under an optional title, header appearance and embedded view.
 */
package com.lanberix.streamline.co.ui.fragments.form

import com.lanberix.streamline.co_core.form.EmbeddedView

data class FormListSectionItem(
    val title: String?,
    var appearance: HeaderAppearance?,
    var embeddedView: EmbeddedView?,
    var items: List<FormListItem>
)
