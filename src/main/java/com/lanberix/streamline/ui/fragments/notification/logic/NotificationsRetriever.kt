/*
 * Declares how notifications are synced, watched for changes, exposed as observable display items
 * and marked as opened.
 */
package com.lanberix.streamline.ui.fragments.notification.logic

import androidx.lifecycle.LiveData
import com.lanberix.streamline.core.exception.StatusException
import java.sql.SQLException

interface NotificationsRetriever {

    @Throws(StatusException::class)
    suspend fun syncNotifications()

    suspend fun listenUpdates()

    fun unregisterUpdates()

    val observableNotifications: LiveData<List<NotificationItem>>

    @Throws(SQLException::class)
    suspend fun openNotification(notificationId: Int)
}
