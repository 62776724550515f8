/*
 * Lets callers query, show and hide a task progress dialog.
 */
package com.lanberix.streamline.domain.manager

interface ProgressTaskDialogListener {
    fun isTaskProgressDialogShowing(): Boolean

    fun showTaskProgressDialog()

    fun hideTaskProgressDialog()
}
