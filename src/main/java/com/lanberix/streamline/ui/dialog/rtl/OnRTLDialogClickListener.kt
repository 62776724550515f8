/*
 * Callbacks for the dialog's create, apply (with the selected record ids) and close actions.
 */
package com.lanberix.streamline.ui.dialog.rtl

interface OnRTLDialogClickListener {
    fun onCreate()
    fun onApply(selectedIds: IntArray)
    fun onClose()
}
