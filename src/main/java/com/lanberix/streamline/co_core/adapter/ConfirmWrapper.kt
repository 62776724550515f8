/*
 * Shows a confirm dialog for a JS confirm call and returns the user's answer. It returns false
 * when there is no view or when the view's activity is not a FragmentActivity. A progress dialog
 * that was showing is hidden while the question is shown and then shown again.
 */
package com.lanberix.streamline.co_core.adapter

import androidx.fragment.app.FragmentActivity
import com.lanberix.streamline.co.ui.JSConfirmDialog
import com.lanberix.streamline.domain.manager.AndroidView
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper
import com.lanberix.streamline.utils.DateUtils

/**
 * <h3>Class: ConfirmWrapper</h3>
 */
internal class ConfirmWrapper(private val view: AndroidView?) : JSConfirmWrapper {

    override fun confirm(msg: String): Boolean {
        val androidView = view ?: return false
        val viewActivity = androidView.getViewActivity()
        if (viewActivity is FragmentActivity) {


            // Remembered so that progress is brought back only if it was showing before.
            val progressShowingBefore = androidView.isProgressDialogShowing
            if (progressShowingBefore) {
                androidView.hideProgressDialog()
            }

            val dialog = JSConfirmDialog(viewActivity).apply {
                setTitle("Confirm")
                setMessage(msg)
            }
            // The value that show returns is passed back as the answer.
            val result = dialog.show()

            if (progressShowingBefore) {
                androidView.showProgressDialog()
                // After progress is shown again, the method waits half a second before returning
                // the answer.
                DateUtils.sleep500millis()
            }

            return result
        }
        return false
    }
}
