/*
 * Single-method callback, usable as a lambda, that reports whether an orientation state is
 * enabled.
 */
package com.lanberix.streamline.data.utils

fun interface OnOrientationStateChangeListener {
    fun onChanged(isEnabled: Boolean)
}
