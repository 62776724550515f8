/*
 * Sets out the journal dialog's view model. The UI listens to loading progress, the message list
 * and view state through lifecycle-bound callbacks. It calls load with a server and owner ids to
 * fetch messages, and onApply to submit entered text.
 */
package com.lanberix.streamline.ui.dialog.journal.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

import com.lanberix.streamline.ui.dialog.journal.OnJournalDialogApplyListener

abstract class JournalDialogViewModel : ViewModel() {

    /**
     * Current loading flag, for reads outside the observer callbacks.
     */
    abstract val loadingInProgress: Boolean

    abstract fun observeLoadingProgress(owner: LifecycleOwner, onChanged: (loadingInProgress: Boolean) -> Unit)
    abstract fun observeMessages(owner: LifecycleOwner, onChanged: (messages: List<MessageItem>) -> Unit)
    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (state: ViewState) -> Unit)

    /**
     * Load dialog
     */
    abstract fun load(
        server: String,
        ownerCoId: Int,
        ownerCiId: Int,
        fieldId: Int,
        onApplyListener: OnJournalDialogApplyListener?
    )

    abstract fun onApply(text: String)
}
