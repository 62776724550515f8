/*
 * Callbacks that the dialog UI fires for paging, search edits, and header, close and record
 * clicks.
 */
package com.lanberix.streamline.ui.dialog.global_reference

internal interface GlobalReferenceDialogUIListener {

    fun onLoadMore()
    fun onSearchChanged(newValue: String)

    fun onClearSearchBtnClick()
    fun onDeleteClick()

    fun onCloseClick()

    fun onRecordClick(id: Int)
}
