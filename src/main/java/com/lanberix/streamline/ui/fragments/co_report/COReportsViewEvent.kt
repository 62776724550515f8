/*
 * One-off commands the report screen reacts to. Only ShowConfirmDialog carries data: a title, a
 * message and the onConfirm callback.
 */
package com.lanberix.streamline.ui.fragments.co_report

sealed class COReportsViewEvent {
    data class ShowConfirmDialog(val title: String, val message: String, val onConfirm: () -> Unit) : COReportsViewEvent()
    object ShowSelectViewDialog : COReportsViewEvent()
    object UpdateSelectedViewButtonIcon : COReportsViewEvent()
    object ShowNotAvailableDataSource : COReportsViewEvent()
}
