/*
 * A sealed view-state hierarchy whose only case is the Close object.
 */
package com.lanberix.streamline.ui.dialog.journal.vm

sealed class ViewState {
    object Close : ViewState()
}
