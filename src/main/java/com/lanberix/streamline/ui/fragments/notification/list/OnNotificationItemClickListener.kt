/*
 * Callback for a tap on a notification row, given the tapped item and its adapter position.
 */
package com.lanberix.streamline.ui.fragments.notification.list

import com.lanberix.streamline.ui.fragments.notification.logic.NotificationItem

interface OnNotificationItemClickListener {
    fun onItemClick(item: NotificationItem, position: Int)
}
