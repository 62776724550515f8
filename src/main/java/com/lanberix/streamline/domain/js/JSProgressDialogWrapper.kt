/*
 * Abstracts showing, hiding and checking the visibility of a progress dialog.
 */
package com.lanberix.streamline.domain.js

interface JSProgressDialogWrapper {
    val isProgressDialogShowing: Boolean
    fun showProgressDialog()
    fun hideProgressDialog()
}
