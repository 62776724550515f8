/*
 * No-op UserInterface that ignores every call and always reports that no progress is showing, for
 * use where there is no real screen.
 */
package com.lanberix.streamline.domain.base

object UserInterfaceNull: UserInterface {
    override fun showProgress(message: String?, params: ProgressParams?) {}

    override fun hideProgress() = Unit

    override fun isProgressShowing(): Boolean {
        return false
    }

    override fun showToast(toast: Toast) {}
    override fun showToastImmediately(toast: Toast) {}
    override fun close() = Unit
}
