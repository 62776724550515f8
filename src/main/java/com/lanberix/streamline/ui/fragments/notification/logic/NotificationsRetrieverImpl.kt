/*
 * Keeps a LiveData list of notification items in step with the local notification store, and
 * navigates when one is opened. A server sync, opening an item, starting to listen, and each bus
 * event all end in notifyNotificationsChanged. That method reads and sorts the stored
 * notifications on IO, queues downloads for icons not yet on disk, maps the result to items and
 * publishes it on Main. Bus events are handled in a private coroutine scope that lives until
 * unregisterUpdates cancels it.
 */
package com.lanberix.streamline.ui.fragments.notification.logic

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanberix.common.bus.interfaces.LanberixEvent
import com.lanberix.common.bus.interfaces.LanberixEventBus
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber
import com.lanberix.streamline.co.providers.ActivityDashboardNotificationProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityDashboardNotification
import com.lanberix.streamline.co.utils.COAttachmentHelper
import com.lanberix.streamline.co.utils.COComparators
import com.lanberix.streamline.co_core.action.CustomActionResultTarget
import com.lanberix.streamline.core.controller.StorageManager
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.download.DownloadRequest
import com.lanberix.streamline.domain.download.Downloader
import com.lanberix.streamline.domain.providers.MultiServerProvider
import com.lanberix.streamline.events.CONotificationsNotifiedEvent
import com.lanberix.streamline.navigation.NavigationHelper
import com.lanberix.streamline.utils.StringUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.sql.SQLException

class NotificationsRetrieverImpl(
    private val logger: Logger,
    private val downloader: Downloader,
    private val multiServerProvider: MultiServerProvider,
    private val eventBus: LanberixEventBus,
    private val instanceProvider: CustomInstanceProvider,
    private val notificationProvider: ActivityDashboardNotificationProvider,
    private val storageManager: StorageManager,
    private val notificationItemMapper: NotificationItemMapper,
    private val navigationHelper: NavigationHelper
) : NotificationsRetriever {

    /**
     * Created on first access; its value stays null until the first publish.
     */
    private val _observableNotifications: MutableLiveData<List<NotificationItem>> by lazy {
        MutableLiveData<List<NotificationItem>>()
    }
    override val observableNotifications: LiveData<List<NotificationItem>>
        get() = _observableNotifications

    private val TAG: String? = NotificationsRetrieverImpl::class.qualifiedName

    @Throws(StatusException::class)
    override suspend fun syncNotifications() {
        val server = multiServerProvider.getDefaultHost()
        // Expired entries are removed before fetching, so only the server's result is republished;
        // a StatusException stops the sequence before publishing.
        instanceProvider.deleteExpiredNotifications()
        instanceProvider.getNotificationsFromServer(server)
        notifyNotificationsChanged()
    }

    @Throws(SQLException::class)
    override suspend fun openNotification(notificationId: Int) {
        // The item is marked opened and the list republished before navigation starts; an
        // SQLException from the lookup or the update skips both.
        val notification = notificationProvider[notificationId]
        notificationProvider.openItem(notification)

        notifyNotificationsChanged()

        redirectToTarget(notification)
    }

    private suspend fun redirectToTarget(notification: ActivityDashboardNotification) {
        // FORM opens the form by coId and ciId, VIEW opens the view by viewId; any other target
        // leaves navigation untouched.
        when (notification.target) {
            CustomActionResultTarget.FORM -> navigationHelper.navigateToForm(notification.server, notification.coId, notification.ciId)
            CustomActionResultTarget.VIEW -> navigationHelper.navigateToView(notification.server, notification.coId, notification.viewId)
            else -> Unit
        }
    }

    /**
     * Logs uncaught failures of coroutines launched in coroutineScope; it must be declared above
     * coroutineScope, because properties are initialized in order.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logger.toError(TAG + " Coroutine exception: " + exception.message)
        }
    }

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later events still
     * refresh the list.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)
    override suspend fun listenUpdates() {
        // Publishes once right after registering, so observers get the current list without
        // waiting for an event.
        eventBus.listenEvent(eventBusListener, CONotificationsNotifiedEvent::class.java)
        notifyNotificationsChanged()
    }

    override fun unregisterUpdates() {
        eventBus.unregister(eventBusListener)
        // A cancelled scope launches nothing new, so events after this call no longer refresh the
        // list.
        coroutineScope.cancel()
    }

    /**
     * The database read and icon checks run on IO; only the publish switches
     * to Main, because LiveData.value may only be set on the main thread.
     */
    private suspend fun notifyNotificationsChanged() {
        // Exceptions other than SQLException propagate from here, and nothing is published then.
        val notifications = withContext(Dispatchers.IO) { loadFromDBSafe().map(notificationItemMapper::map) }
        withContext(Dispatchers.Main) {
            _observableNotifications.value = notifications
        }
    }

    /**
     * A store failure publishes an empty list rather than keeping the previous one.
     */
    private fun loadFromDBSafe(): List<ActivityDashboardNotification> {
        return try {
            loadFromDB()
        } catch (e: SQLException) {
            logger.toError(e)
            emptyList()
        }
    }

    @Throws(SQLException::class)
    private fun loadFromDB(): List<ActivityDashboardNotification> {

        val notifications = notificationProvider.all
            .sortedWith(COComparators.notificationsByTime())

        // Time of the first item after sorting, or 0 when the store is empty.
        val lastDisplayedNotificationTime = notifications.firstOrNull()?.time ?: 0L
        notificationProvider.openItems(lastDisplayedNotificationTime)

        val server = multiServerProvider.getDefaultHost()
        // Downloads are only queued, so the list returns without waiting for icons.
        notifications.forEach { item ->
            val fileName = StringUtils.getFileNameFromPath(item.icon)
            if (needDownloadIcon(fileName)) {
                downloadIcon(server, fileName, item.icon)
            }
        }

        return notifications
    }

    /**
     * Blank names are skipped, as are files already in ORIGINAL storage.
     */
    private fun needDownloadIcon(fileName: String): Boolean {
        return fileName.isNotBlank()
                && !storageManager.fileExists(fileName, StorageManager.FileType.ORIGINAL)
    }

    private fun downloadIcon(server: String, fileName: String, icon: String) {
        // The URL joins the default host with a relative path built from the icon value; the
        // target file uses the name that needDownloadIcon checked.
        val relativePath = COAttachmentHelper.makeRelativeUrlToFile(icon)
        val url = NetworkHelper.makeUrl(server, relativePath)
        val file = storageManager.getFile(
            fileName,
            StorageManager.FileType.ORIGINAL
        )

        downloader.enqueue(
            DownloadRequest(
                server,
                url,
                fileName,
                "Streamline notification icon",
                file,
                false,
                true
            )
        )
    }

    private val eventBusListener = object : LanberixEventSubscriber {

        override fun getSubscriberClass(): Class<*> = NotificationsRetrieverImpl::class.java

        override fun onEvent(lanberixEvent: LanberixEvent) {
            // The refresh runs on IO, not on the thread that delivered the event, and failures go
            // to exceptionHandler.
            coroutineScope.launch {
                notifyNotificationsChanged()
            }
        }
    }
}
