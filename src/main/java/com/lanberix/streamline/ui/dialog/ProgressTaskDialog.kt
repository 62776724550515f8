/*
 * Fixes progress values to Int and forwards the first reported value to the shown progress dialog.
 */
package com.lanberix.streamline.ui.dialog

abstract class ProgressTaskDialog @JvmOverloads constructor(message: String, title: String = "", showCrossInMillis: Long = -1) : TypedProgressTaskDialog<Int>(message, title, showCrossInMillis) {


    constructor(message: String, waitTimeOut: Long) : this(message, "", waitTimeOut)

    constructor() : this("", "", -1) {

        progressDialog?.setTextIsHidden(true)
    }

    override fun onProgressUpdate(vararg values: Int?) {

        // Only the first value is used; a null first value skips the update.
        if (useDialogShowing && values[0] != null)
            progressDialog?.also {

                it.updateProgress(values[0] ?: 0)
            }
    }
}
