/*
 * Callback run after a helper dialog's positive button has closed the dialog.
 */
package com.lanberix.streamline.utils

interface OnPositiveListener {
    fun onPositive()
}
