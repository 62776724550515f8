package com.lanberix.streamline.co.ui.fragments.form

/**
 * Form list item whose only role is to report the PROGRESS type.
 */
class FormListProgressItem : FormListItem() {
    override fun getType() = FormListItemType.PROGRESS
}
