/*
 * States for the grid dialog: an initial load carrying texts, search hint, delay and visible
 * threshold, or a scroll-to-top request.
 */
package com.lanberix.streamline.co_js.ui_utils.grid_dialog.vm

sealed class ViewState {
    data class OnLoad(
        val title: String,
        val subtitle: String,
        val searchHint: String,
        val visibleThreshold: Int,
        val searchDelay: Long,
    ) : ViewState()
    object ScrollToTop : ViewState()
}
