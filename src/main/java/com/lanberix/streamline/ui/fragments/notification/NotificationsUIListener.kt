/*
 * Carries notification item clicks, as ids, from the view back to its owner.
 */
package com.lanberix.streamline.ui.fragments.notification

interface NotificationsUIListener {
    fun onNotificationItemClick(id: Int)
}
