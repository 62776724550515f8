/*
 * Callback run after a helper dialog's negative button has closed the dialog.
 */
package com.lanberix.streamline.utils

interface OnNegativeListener {
    fun onNegative()
}
