/*
 * Callbacks that RTLDialogUI invokes for user actions; onSearchChanged arrives on a Timer thread.
 */
package com.lanberix.streamline.ui.dialog.rtl

interface RTLDialogUIListener {
  fun onRecordCheckedChanged(id: Int, checked: Boolean)

  fun onSearchChanged(newValue: String)

  fun onLoadMore()

  fun onCreateClick()

  fun onApplyClick()

  fun onCancelClick()

  fun onClearSearchBtnClick()
}
