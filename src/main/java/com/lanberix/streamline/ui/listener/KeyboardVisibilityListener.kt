package com.lanberix.streamline.ui.listener

/**
 * Callers may receive repeated calls with an unchanged value.
 */
interface KeyboardVisibilityListener {

    /**
     * Informs the listener that the soft keyboard visibility changed
     *
     * @param isOpen The new keyboard visibility. [isOpen] == true if the keyboard is visible
     */
    fun onVisibilityChanged(isOpen: Boolean)
}
