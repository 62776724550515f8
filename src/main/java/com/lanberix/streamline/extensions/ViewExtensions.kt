/*
 * View helpers that inflate layouts into a parent, toggle visibility, and show or hide the soft
 * keyboard through the InputMethodManager.
 */
package com.lanberix.streamline.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

/**
 * The parent supplies layout params even when the view is not attached; the !! turns a null
 * inflate result into an exception.
 */
fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false) =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)!!

/**
 * setVisible uses GONE, which frees the view's layout space, while setHidden uses INVISIBLE, which
 * keeps it.
 */
fun View.setVisible(isVisible: Boolean) {
    this.visibility = if (isVisible) View.VISIBLE else View.GONE
}

fun View.setHidden(isHidden: Boolean) {
    this.visibility = if (isHidden) View.INVISIBLE else View.VISIBLE
}

@SuppressLint("ServiceCast")
fun View.showKeyboard() {
    // Focus is requested first because the input method is shown for the focused view.
    this.requestFocus()
    val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    im.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}
