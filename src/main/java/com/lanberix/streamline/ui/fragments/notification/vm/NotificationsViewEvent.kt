/*
 * Commands a notifications view model sends its screen; only scroll-to-top exists.
 */
package com.lanberix.streamline.ui.fragments.notification.vm

enum class NotificationsViewEvent {
    SCROLL_TO_TOP
}
