/*
 * Models one-off dialog events: initial load settings, a request to scroll the list to the top,
 * and closing.
 */
package com.lanberix.streamline.ui.dialog.reference.vm

sealed class ViewState {
    data class OnLoad(
        val title: String,
        val subtitle: String,
        val searchHint: String,
        val visibleThreshold: Int,
        val searchDelay: Long
    ) : ViewState()

    object ScrollToTop : ViewState()
    object Close : ViewState()
}
