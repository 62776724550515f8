/*
 * Backs the notifications screen with a retriever. The list comes from the retriever's LiveData;
 * load() starts its update listening and onCleared() stops it. Sync and open run on the IO
 * dispatcher. Sync failures are only logged, while open failures become an error toast.
 */
package com.lanberix.streamline.ui.fragments.notification.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.SingleLiveEvent
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationItem
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationsRetriever

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsViewModelImpl(
    private val logger: Logger,
    l10n: L10NProvider,
    navigationManager: NavigationManager,
    private val notificationsRetriever: NotificationsRetriever,
) : NotificationsViewModel(l10n, navigationManager) {
    private val TAG: String? = NotificationsViewModelImpl::class.qualifiedName

    /**
     * Taken once at construction, so every observer and the notifications getter read this same
     * LiveData.
     */
    private val notificationsData: LiveData<List<NotificationItem>> = notificationsRetriever.observableNotifications

    override fun observeNotifications(owner: LifecycleOwner, onChanged :(List<NotificationItem>) -> Unit){
        notificationsData.observe(owner) { notifications ->
            onChanged(notifications)
        }
    }

    /**
     * Yields an empty list until the retriever's LiveData holds a value.
     */
    override val notifications: List<NotificationItem>
        get() = notificationsData.value ?: emptyList()

    private val viewState: SingleLiveEvent<NotificationsViewEvent> = SingleLiveEvent()

    override fun observeViewState(owner: LifecycleOwner, onChanged: (NotificationsViewEvent) -> Unit) {
        viewState.observe(owner) { event -> onChanged(event) }
    }


    /**
     * Progress is shown at once and hidden only after listenUpdates() returns inside the
     * coroutine.
     */
    override fun load() {
        showProgress()
        viewModelScope.launch {
            notificationsRetriever.listenUpdates()
            hideProgress()
        }
    }

    /**
     * Ends the listening that load() started, when the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        notificationsRetriever.unregisterUpdates()
    }

    override fun onSyncClick() {
        showProgress()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                notificationsRetriever.syncNotifications()
            }
            catch (e: Exception) {
                // The error is only logged, and execution falls through so the UI is still reset
                // below.
                logger.toError("$TAG.onSyncClick() error: ${e.message}")
            }

            // Returns to Main for the UI-facing calls, which run whether or not the sync threw.
            withContext(Dispatchers.Main) {
                hideProgress()
                viewState.value = NotificationsViewEvent.SCROLL_TO_TOP
            }
        }
    }

    /**
     * Shows no progress; a failure becomes a toast titled Error, with fallback text when the
     * exception has no message.
     */
    override fun openNotification(notificationId :Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                notificationsRetriever.openNotification(notificationId)
            } catch (e: Exception) {
                showToast(Toast("Error", e.message ?: "Open notification error", ToastType.ERROR))
            }

        }
    }
}
