/*
 * Answers JavaScript prompt calls by showing a JSPromptDialog over the view's activity and
 * returning the text it yields. If the view's activity is not an Activity, the given answer is
 * returned instead, or an empty string when that is null. While the dialog is up, any progress
 * dialog that was already showing is hidden and then shown again afterwards.
 */
package com.lanberix.streamline.co_core.adapter

import android.app.Activity
import com.lanberix.streamline.co.ui.JSPromptDialog
import com.lanberix.streamline.domain.manager.AndroidView
import com.lanberix.streamline.js.wrapper.JSPromptWrapper
import com.lanberix.streamline.utils.DateUtils

// Class that implements interfaces from the js-lib
//
// The function is to display a dialog with a question and answer
internal class PromptWrapper(private val view: AndroidView?): JSPromptWrapper {
    override fun prompt(question: String?, answer: String?): String {
        // With no view, the default answer is returned unchanged, or an empty string if it is null
        // too.
        val androidView = view ?: return answer ?: ""
        return (androidView.getViewActivity() as? Activity)
            ?.let { activity ->
                DateUtils.sleep500millis()
                // The prior state is recorded so that the progress dialog is restored only if it
                // was showing before the prompt appeared.
                val progressShowingBefore = androidView.isProgressDialogShowing
                if (progressShowingBefore) androidView.hideProgressDialog()
                // The answer argument pre-fills the dialog, so it acts as the default text.
                val dialog = JSPromptDialog(activity).apply {
                    setQuestion(question)
                    setAnswer(answer)
                }
                val promptResult: String = dialog.show()
                if (progressShowingBefore) {
                    androidView.showProgressDialog()
                    DateUtils.sleep500millis()
                }
                promptResult
            } ?: answer ?: ""
    }
}
