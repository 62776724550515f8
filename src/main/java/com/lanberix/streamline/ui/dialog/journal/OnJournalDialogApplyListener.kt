/*
 * Single callback that receives a message string on apply.
 */
package com.lanberix.streamline.ui.dialog.journal

interface OnJournalDialogApplyListener {
    fun onApply(message: String)
}
