/*
 * Callbacks the reference dialog view uses to report user actions to its owner.
 */
package com.lanberix.streamline.ui.dialog.reference

interface ReferenceDialogUIListener {

    fun onCloseClick()

    fun onDeleteClick()

    fun onRecordClick(id: Int)

    fun onSearchChanged(newValue: String)

    fun onLoadMore()

    fun onClearSearchBtnClick()
}
