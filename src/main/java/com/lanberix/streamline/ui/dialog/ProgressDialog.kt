package com.lanberix.streamline.ui.dialog

/**
 * execute suspends, while cancel is a plain call that can be made from outside the running
 * coroutine.
 */
interface ProgressDialog {

    /**
     * Execution the dialog.
     */
    suspend fun execute()

    /**
     * Cancel the progress dialog.
     */
    fun cancel()
}
