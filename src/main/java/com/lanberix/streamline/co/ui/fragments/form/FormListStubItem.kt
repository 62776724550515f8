package com.lanberix.streamline.co.ui.fragments.form

class FormListStubItem: FormListItem() {
    override val type: FormListItemType
        get() = FormListItemType.STUB

    /**
     * Stubs start out spanning exactly one column.
     */
    init {
        columnSpan = 1
    }
}
