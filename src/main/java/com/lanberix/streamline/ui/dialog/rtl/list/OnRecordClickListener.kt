/*
 * Reports a record and its new check state after a user toggle.
 */
package com.lanberix.streamline.ui.dialog.rtl.list

interface OnRecordClickListener {

    fun onCheckedChanged(item: RTLListItem, isChecked: Boolean)
}
