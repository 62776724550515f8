/*
 * Screen contract: returns its activity as an untyped value, reopens or leaves the view, and shows
 * info, warnings and errors, optionally with a title.
 */
package com.lanberix.streamline.domain.manager

import com.lanberix.streamline.domain.js.JSProgressDialogWrapper

interface AndroidView : JSProgressDialogWrapper {
    fun getViewActivity(): Any?

    fun reopenView()

    fun navigateBack()

    fun showInfo(info: String)

    fun showInfo(title: String, message: String)

    fun showWarning(warning: String)

    fun showWarning(title: String, message: String)

    fun showError(error: String)

    fun showError(title: String, message: String)
}
