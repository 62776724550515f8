/*
 * Receives Firebase Cloud Messaging callbacks. It stores refreshed device tokens and, for an
 * approved logged-in user, restarts push notifications. Each incoming message is accepted only
 * when it was sent to the current user's topic. Its data keys can then trigger sound playback by
 * URL, sound playback from a custom-object attachment, and a CO notifications sync. Every
 * collaborator is fetched from DependencyInjector, so the matching singletons must be registered
 * before messages arrive.
 */
package com.lanberix.streamline.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.StreamlineApplication
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.utils.COAttachmentHelper
import com.lanberix.streamline.co_core.CustomAttachment
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.notification.CONotificationsSyncTask
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.manager.AudioManagerImpl
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.service.StreamlineEntryPoint
import java.net.URI

class StreamlineFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The !! throws while the service is being constructed if the factory returns null.
     */
    val log: Logger = LoggerFactory.getLogger(StreamlineFirebaseMessagingService::class.java)!!

    companion object {
        private const val KEY_TYPE = "type"
        private const val KEY_NOTIFICATION = "notification"
    }

    /**
     * The token is saved under "device_token" in global preferences before the provider check, so
     * it is kept even when no user provider is registered yet.
     */
    override fun onNewToken(token: String) {
        log.toDebug("Firebase: on new token $token")
        val prefs = PreferencesProviderImpl(applicationContext).global
        prefs.edit().putString("device_token", token).apply()
        if (DependencyInjector.containsSingleton(UserProviderImpl::class.java)) {
            val userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
            if (userProvider.hasApprovedLoggedUser()) {
                userProvider.restartPushNotifications()
            }
        }
    }

    /**
     * The user id is resolved against the default host. Messages are dropped without processing
     * when there is no approved logged-in user.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        log.toDebug("Firebase: on message received from ${remoteMessage.from}")
        if (DependencyInjector.containsSingleton(UserProviderImpl::class.java)) {
            //retrieve the current user
            val userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
            val multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
            if (userProvider.hasApprovedLoggedUser()) {
                val host = multiServerProvider.getDefaultHost()
                val userId = userProvider.getCurrentUser(host).id
                processFireBaseMessage(remoteMessage, userId)
            }
        } else {
            log.toError("Firebase: no user provider defined")
            return
        }
    }

    /**
     * For example, user 42 only accepts messages from "/topics/42". A non-empty "sound" key wins
     * over "sound_from_attachment". The type and cmd checks below run independently, so one
     * message can both play a sound and sync, or play twice if it has a sound key and a sound cmd.
     */
    private fun processFireBaseMessage(remoteMessage: RemoteMessage, userId: Int) {
        if (remoteMessage.from != "/topics/$userId") return
        log.toDebug("Firebase: message data payload: ${remoteMessage.data}")
        if (remoteMessage.data["sound"]?.isNotEmpty() == true) {
            val sound = remoteMessage.data["sound"]
            playSoundByLink(sound.orEmpty())
        } else if (remoteMessage.data["sound_from_attachment"]?.isNotEmpty() == true) {
            val data = remoteMessage.data["sound_from_attachment"]
            playSoundFromAttachment(data.orEmpty())
        }
        // A missing type key gives null, and the comparison is then false. Sync can run twice if
        // type is notification and cmd is notification_sync.
        if (remoteMessage.data[KEY_TYPE].equals(KEY_NOTIFICATION)) {
            runSyncCoNotifications()
        }
        val cmd = remoteMessage.data["cmd"]
        if (cmd?.isNotEmpty() == true) {
            if (cmd == "sound") {
                val option = remoteMessage.data["options"]
                if (option?.isNotEmpty() == true) {
                    playSoundByLink(option)
                }
            }
            if (cmd == "sound_from_attachment") {
                val option = remoteMessage.data["options"]
                if (option?.isNotEmpty() == true) {
                    playSoundFromAttachment(option)
                }
            }
            if (cmd == "notification_sync") {
                runSyncCoNotifications()
            }
        }
        val notification = remoteMessage.notification
        if (notification != null) {
            log.toDebug("Firebase: message notification body: ${notification.body}")
        }
    }

    /**
     * A JWT is passed only when the link targets the default host; any other link is played with
     * an empty token.
     */
    private fun playSoundByLink(corePath: String) {
        log.toDebug("Firebase: request play sound by link: $corePath")
        val userProvider: UserProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
        val multiServerProvider: MultiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
        val host = multiServerProvider.getDefaultHost()
        val jwt = if (isLinkOnHost(corePath, host)) userProvider.getJwt(host) else ""
        playSoundBy(corePath, jwt)
    }

    /**
     * A link without an authority counts as on-host only when it is relative, such as
     * "/files/a.mp3". A scheme-only link such as "mailto:x" returns false. A bare host such as
     * "example.com" is given an https prefix so URI can extract its host. Hosts compare
     * case-insensitively, and parse errors return false.
     */
    private fun isLinkOnHost(link: String, host: String): Boolean {
        return try {
            val linkUri = URI(link.trim())
            if (linkUri.rawAuthority == null) return !linkUri.isAbsolute
            val hostUri = URI(if (host.contains("://")) host else "https://$host")
            val linkHost = linkUri.host ?: return false
            val defaultHost = hostUri.host ?: return false
            linkHost.equals(defaultHost, ignoreCase = true)
        } catch (e: Exception) {
            log.toError(e)
            false
        }
    }

    /**
     * Playback failures are logged and not propagated, so the rest of message processing
     * continues.
     */
    private fun playSoundBy(corePath: String, jwt: String) {
        val audioManager = DependencyInjector.getInstance(AudioManagerImpl::class.java)
        try {
            audioManager.play(corePath, jwt)
        } catch (e: Exception) {
            log.toError(e)
        }
    }

    /**
     * The order matters. The record is synced before attachments are listed, and downloads are
     * started before the requested attachment is looked up. With no local path, a remote URL is
     * built and sent through playSoundByLink, which adds the JWT when the URL is on the default
     * host.
     */
    private fun playSoundFromAttachment(notificationData: String) {
        log.toDebug("Firebase: request play sound from: $notificationData")
        val attachmentData: AttachmentData = getAttachmentData(notificationData) ?: return
        if (!attachmentData.isCorrect()) {
            return
        }

        val host = getDefaultHost()

        val co = getCustomObject(attachmentData, host) ?: return
        val instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        syncAttachmentInstanceIfNeed(instanceProvider, host, attachmentData)
        downloadAttachmentsIfNeed(instanceProvider, host, attachmentData, co)
        val attachment = getCustomAttachment(instanceProvider, host, attachmentData) ?: return

        val localPath = attachment.localAbsolutePath
        if (localPath.isNullOrEmpty()) {
            val hostFull = getFullPath(host)
            val remotePath = COAttachmentHelper.makeRelativeUrlToFile(attachment.serverRelativePath)
            val link = NetworkHelper.makeUrl(hostFull, remotePath)
            playSoundByLink(link)
        } else {
            playSoundBy(localPath)
        }
    }

    /**
     * Malformed JSON is logged and yields null, which ends attachment playback.
     */
    private fun getAttachmentData(attachment: String): AttachmentData? {
        return try {
            Gson().fromJson(attachment, AttachmentData::class.java)
        } catch (e: Exception) {
            log.toError(e)
            null
        }
    }

    private fun getDefaultHost(): String {
        val multiServerProvider: MultiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
        return multiServerProvider.getDefaultHost()
    }

    /**
     * isCorrect has already checked modelId for null, so the !! does not throw on the
     * playSoundFromAttachment path. A null custom object ends playback.
     */
    private fun getCustomObject(attachmentData: AttachmentData, host: String): CustomObject? {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val modelId = attachmentData.modelId!!
        return coProvider.getCustomBy(modelId, host)
    }

    private fun syncAttachmentInstanceIfNeed(instanceProvider: CustomInstanceProvider, host: String, attachmentData: AttachmentData) {
        val modelId = attachmentData.modelId!!
        val recordId = attachmentData.recordId!!
        // The elvis branch syncs the record only when no local instance exists. Sync errors are
        // logged so the attachment lookup still proceeds.
        instanceProvider.getInstance(host, modelId, recordId) ?: try {
            instanceProvider.syncInstancesFor(host, listOf(attachmentData.recordId), attachmentData.modelId)
        } catch (e: Exception) {
            log.toError(e)
        }
    }

    /**
     * Downloads are started for every attachment of the record that has no local file, not only
     * the one requested.
     */
    private fun downloadAttachmentsIfNeed(instanceProvider: CustomInstanceProvider, host: String, attachmentData: AttachmentData, co: CustomObject) {
        val modelId = attachmentData.modelId!!
        val recordId = attachmentData.recordId!!
        val attachmentsList = instanceProvider.getAttachments(host, modelId, recordId)

        for (attachment in attachmentsList) {
            if (!COAttachmentHelper.localFileExists(attachment)) {
                COAttachmentHelper.startDownloadFile(host, attachment, co)
            }
        }
    }

    /**
     * Matches on attachmentId and returns null when none matches, which ends playback.
     */
    private fun getCustomAttachment(instanceProvider: CustomInstanceProvider, host: String, attachmentData: AttachmentData): CustomAttachment? {
        val modelId = attachmentData.modelId!!
        val recordId = attachmentData.recordId!!
        val attachmentsList = instanceProvider.getAttachments(host, modelId, recordId)

        for (attachment in attachmentsList) {
            if (attachment.id == attachmentData.attachmentId) {
                return attachment
            }
        }
        return null
    }

    private fun playSoundBy(localAbsolutePath: String) {
        val audioManager = DependencyInjector.getInstance(AudioManagerImpl::class.java)
        try {
            audioManager.play(localAbsolutePath)
        } catch (e: Exception) {
            log.toError(e)
        }
    }

    private fun getFullPath(host: String) = "$host/api/v1/".replace(Regex("/$"), "")

    /**
     * The cast throws if the application is not a StreamlineApplication. The sync task is tagged
     * as push-triggered.
     */
    private fun runSyncCoNotifications() {
        log.toDebug("Firebase: start sync co notifications")
        val application = this.application as StreamlineApplication
        // Call CONotificationsSyncTask with push notification trigger
        StreamlineEntryPoint.onPushNotificationReceived(
            application,
            CONotificationsSyncTask(CONotificationsSyncTask.Type.BY_PUSH_NOTIFICATION)
        )
    }

    /**
     * The ids are nullable because Gson leaves absent JSON keys as null.
     */
    data class AttachmentData(
        @SerializedName("record_id") val recordId: Int?,
        @SerializedName("model_id") val modelId: Int?,
        @SerializedName("attachment_id") val attachmentId: Int?
    ) {
        /**
         * All three ids must be present and positive. For example,
         * {"record_id":5,"model_id":2,"attachment_id":0} is rejected.
         */
        fun isCorrect() = recordId?.let { it > 0 } == true && modelId?.let { it > 0 } == true && attachmentId?.let { it > 0 } == true
    }
}
