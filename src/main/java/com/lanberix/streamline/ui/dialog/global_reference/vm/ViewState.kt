/*
 * States the dialog observes: OnLoad carries its setup values, while ScrollToTop and Close carry
 * none.
 */
package com.lanberix.streamline.ui.dialog.global_reference.vm

sealed class ViewState {
    data class OnLoad(
        val title: String,
        val searchHint: String,
        val visibleThreshold: Int,
        val searchDelay: Long
    ) : ViewState()

    object ScrollToTop : ViewState()
    object Close : ViewState()
}
