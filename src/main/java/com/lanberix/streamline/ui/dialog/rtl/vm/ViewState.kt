/*
 * One-off commands and setup values that the view model sends to the dialog.
 */
package com.lanberix.streamline.ui.dialog.rtl.vm

sealed class ViewState {
    data class OnLoad(val title: String, val subtitle: String, val searchHint: String, val visibleThreshold: Int, val searchDelay: Long, val canCreate: Boolean) : ViewState()
    object ScrollToTop : ViewState()
    object Close : ViewState()
}
