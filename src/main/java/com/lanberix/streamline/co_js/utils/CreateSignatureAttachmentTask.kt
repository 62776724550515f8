/*
 * Builds a local attachment record for a signature image file and, in the background step of a
 * progress dialog task, submits it to the attachments processor for one instance. If the
 * submission is not cancelled, the attachment is then created on the server and its file upload is
 * scheduled. On completion the instance is flagged as having changed attachments; on a
 * network-type failure the attachment is saved locally instead. The attachment field is filled in
 * doInBackground and read again in onInterrupted.
 */
package com.lanberix.streamline.co_js.utils

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessor
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessorImpl
import com.lanberix.streamline.co_core.CustomAttachment
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.ext.AttachmentStatuses
import com.lanberix.streamline.co_core.mapper.toDeviceLocationPoint
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.core.model.DeviceLocationPoint
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog
import java.io.File
import kotlin.math.min

internal class CreateSignatureAttachmentTask(
    l10n: L10NProvider,
    private val server: String,
    private val instance: CustomInstance,
    private val signatureFile: File
) : ProgressTaskDialog(l10n.getStringFor(R.string.progress_please_wait)) {

    /**
     * Assigned at the start of doInBackground and reused by onInterrupted for the local save.
     */
    private lateinit var attachment : CustomAttachment

    private val TAG: String? = CreateSignatureAttachmentTask::class.qualifiedName
    private val logger: Logger = LoggerFactory.getLogger(CreateSignatureAttachmentTask::class.java)
    private val attachmentsProcessor: CustomAttachmentsProcessor = DependencyInjector.getInstance(CustomAttachmentsProcessorImpl::class.java)
    private val positionsRepository: PositionsRepository = DependencyInjector.getInstance(RepositoryProvider::class.java).positionsRepository
    private val userProvider: UserProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)

    @Throws(StatusException::class)
    override fun doInBackground() {
        attachment = createSignatureAttachment()
        val result = attachmentsProcessor.submit(server, instance, attachment)
        // A cancelled submit result stops here, with no server creation and no scheduled upload.
        if(!result.cancelled) {
            attachmentsProcessor.createOnServer(server, result, true)
            attachmentsProcessor.scheduleUploadFile(server, attachment)
        }
    }

    private fun createSignatureAttachment() : CustomAttachment {
        // The mapped location may be null and is passed to the attachment as is.
        val location: DeviceLocationPoint? = positionsRepository.getActualPosition().toDeviceLocationPoint()
        val attachment = CustomAttachment(location, signatureFile.name)
        // The id comes from the instance's current attachments, so it depends on what the instance
        // holds when the task runs.
        attachment.id = getAttachmentMinId(instance)
        attachment.status = AttachmentStatuses.CREATE
        attachment.fieldId = -1
        attachment.localAbsolutePath = signatureFile.absolutePath
        attachment.canCreateOffline = true
        attachment.asFileFieldValue = false
        attachment.createdBy = userProvider.getCurrentUser(server).fullName
        // File.length gives the size in bytes, or 0 if the file does not exist.
        attachment.fileSize = signatureFile.length()
        attachment.autoDeleteFileAfterSend = false

        return attachment
    }

    // New local attachments get negative ids below every existing one
    private fun getAttachmentMinId(instance: CustomInstance): Int {
        // Example: ids 5, -2 and 3 give minId -2, so the result is -3; ids 4 and 7 give min(4, 0)
        // - 1 = -1; a null or empty list gives 0 - 1 = -1.
        val minId = instance.attachments?.minByOrNull { it.id }?.id ?: 0
        return min(minId, 0) - 1
    }

    override fun onCompleted() {
        // Sets the instance's isAttachmentChanged flag once the task completes.
        instance.isAttachmentChanged = true

    }

    override fun onInterrupted(e: StatusException) {
        logger.toError("$TAG.onInterrupted() error: ${e.message}")

        // Only network errors trigger a local save, with both flags true; any other
        // StatusException is just logged.
        if(NetworkHelper.isNetworkError(e)) {
            attachmentsProcessor.saveLocally(instance, attachment, true, true)
        }
    }

}
