/*
 * Converts activity dashboard notifications into notification list items, either one at a time or
 * a whole list at once.
 */
package com.lanberix.streamline.ui.fragments.notification.logic

import com.lanberix.streamline.co.ui.fragments.tracker.ActivityDashboardNotification

interface NotificationItemMapper {
    fun map(notification: ActivityDashboardNotification): NotificationItem
    fun map(notifications: List<ActivityDashboardNotification>): List<NotificationItem>
}
