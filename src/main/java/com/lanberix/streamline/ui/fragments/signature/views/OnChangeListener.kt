/*
 * Single-method callback that DrawingView calls after each touch event while enabled.
 */
package com.lanberix.streamline.ui.fragments.signature.views

interface OnChangeListener {
    fun onChange()
}
