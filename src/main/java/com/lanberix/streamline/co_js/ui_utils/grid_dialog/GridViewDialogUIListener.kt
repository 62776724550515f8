/*
 * Callbacks through which GridViewDialogUI reports searches, paging, record taps and closing.
 */
package com.lanberix.streamline.co_js.ui_utils.grid_dialog

interface GridViewDialogUIListener {

    fun onSearchChanged(newValue: String)

    fun onClearSearchBtnClick()

    fun onLoadMore()

    fun onRecordClick(id: Int)

    fun onCloseClick()

}
