/*
 * Callbacks from the dialog UI to its owner: an item's id when a row is clicked, and a cancel
 * press.
 */
package com.lanberix.streamline.ui.dialog.switch_view

interface SwitchViewDialogUIListener {
    fun onItemClick(viewId: Int)
    fun onCancelClick()
}
