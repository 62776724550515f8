/*
 * Form list item whose only behavior is reporting the SHIMMER type.
 */
package com.lanberix.streamline.co.ui.fragments.form

class FormListShimmerItem: FormListItem() {
    override fun getType(): FormListItemType = FormListItemType.SHIMMER
}
