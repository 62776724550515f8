/*
 * Operations the logic layer calls on a screen: a progress indicator, toasts, and closing.
 */
package com.lanberix.streamline.domain.base

interface UserInterface {
    fun showProgress(message: String? = null, params: ProgressParams? = null)
    fun hideProgress()
    fun isProgressShowing(): Boolean
    fun showToast(toast: Toast)
    fun showToastImmediately(toast: Toast)
    fun close()
}
