/*
 * Contract for a notifications screen: it reads or observes the notification list, observes view
 * events, starts loading with load(), and forwards sync clicks and opens by id.
 */
package com.lanberix.streamline.ui.fragments.notification.vm

import androidx.lifecycle.LifecycleOwner

import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.base.MvvmViewModel
import com.lanberix.streamline.ui.fragments.notification.logic.NotificationItem

abstract class NotificationsViewModel(
    l10n: L10NProvider,
    navigationManager: NavigationManager
) : MvvmViewModel(l10n, navigationManager) {
    /**
     * Current snapshot of the list, for reads outside an observer callback.
     */
    abstract val notifications: List<NotificationItem>

    abstract fun observeNotifications(owner :LifecycleOwner,onChanged :(List<NotificationItem>) -> Unit)
    abstract fun observeViewState(owner: LifecycleOwner, onChanged: (NotificationsViewEvent) -> Unit)

    abstract fun load()

    abstract fun onSyncClick()
    abstract fun openNotification(notificationId :Int)
}
