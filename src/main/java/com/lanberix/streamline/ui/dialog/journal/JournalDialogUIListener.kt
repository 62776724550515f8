/*
 * Receives the journal dialog's button clicks; apply carries the entered message.
 */
package com.lanberix.streamline.ui.dialog.journal

interface JournalDialogUIListener {
    fun onApplyClick(message: String)
    fun onCancelClick()
}
