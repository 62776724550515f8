/*
 * Form list item reporting the STUB type, fixed to one column span.
 */
package com.lanberix.streamline.co.ui.fragments.form

class FormListStubItem: FormListItem() {
    override fun getType(): FormListItemType = FormListItemType.STUB

    init {
        columnSpan = 1
    }
}
