/*
 * Implements the journal dialog view model with three LiveData holders. load stores the apply
 * listener and sets loading to true. It then fetches messages from MessagesRetriever on the IO
 * dispatcher, publishes them, and clears the flag. onApply passes the text to the listener stored
 * by the latest load and then posts Close. Both coroutines run in viewModelScope, so they stop
 * when the view model is cleared.
 */
package com.lanberix.streamline.ui.dialog.journal.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.ui.dialog.journal.OnJournalDialogApplyListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JournalDialogViewModelImpl(
    private val logger: Logger,
    private val messagesRetriever: MessagesRetriever
) : JournalDialogViewModel() {

    private val TAG = JournalDialogViewModelImpl::class.qualifiedName
    private val loadingProgress = MutableLiveData<Boolean>()
    private val messagesData = MutableLiveData<List<MessageItem>>()
    private val viewState = MutableLiveData<ViewState>()
    private var onApplyListener: OnJournalDialogApplyListener? = null

    /**
     * The LiveData holds null until the first load begins, so this reads false until then.
     */
    override val loadingInProgress: Boolean get() = loadingProgress.value ?: false

    override fun observeLoadingProgress(
        owner: LifecycleOwner,
        onChanged: (loadingInProgress: Boolean) -> Unit
    ) {
        // observe ties the callback to the owner's lifecycle, so it fires only while the owner is
        // active.
        loadingProgress.observe(owner, Observer { onChanged(it) })
    }

    override fun observeMessages(
        owner: LifecycleOwner,
        onChanged: (messages: List<MessageItem>) -> Unit
    ) {
        messagesData.observe(owner, Observer { onChanged(it) })
    }

    override fun observeViewState(owner: LifecycleOwner, onChanged: (state: ViewState) -> Unit) {
        viewState.observe(owner, Observer { onChanged(it) })
    }

    /**
     * Load dialog
     */
    override fun load(
        server: String,
        ownerCoId: Int,
        ownerCiId: Int,
        fieldId: Int,
        onApplyListener: OnJournalDialogApplyListener?
    ) {
        // Each call replaces the earlier listener; null means onApply only closes the dialog.
        this.onApplyListener = onApplyListener
        viewModelScope.launch {
            loadingProgress.value = true
            // Only the retrieval moves off the main thread; the setValue calls around it run on
            // viewModelScope's main dispatcher, which setValue needs.
            val messages = withContext(Dispatchers.IO) {
                messagesRetriever.getMessages(server, ownerCoId, ownerCiId, fieldId)
            }
            messagesData.value = messages
            loadingProgress.value = false
        }
    }

    override fun onApply(text: String) {
        viewModelScope.launch {
            onApplyListener?.onApply(text)
            // Close is posted even when no listener is set.
            viewState.value = ViewState.Close
        }
    }
}
