package com.lanberix.streamline.domain.js

/**
 * Used to wrap the functionality of showProgressDialog and hideProgressDialog if no action is required.
 */
object NonUIJSProgressDialogWrapper: JSProgressDialogWrapper {
    override fun showProgressDialog() {
        // Do nothing
    }

    /**
     * Always false, because showProgressDialog never shows anything.
     */
    override val isProgressDialogShowing: Boolean
        get() = false

    override fun hideProgressDialog() {
        // Do nothing
    }

}
