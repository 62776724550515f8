/*
 * Exposes one attachment record to Rhino JavaScript as a NativeObject whose metadata fields are
 * plain properties and which offers two functions that scripts can call. getBuffer returns the
 * file's bytes: it reads the local file from storage first. If that yields nothing, it may start a
 * download, then either rereads the local file or fetches the bytes over HTTP with the server's
 * JWT. relateTo builds a new attachment from these fields for a record wrapper passed from script
 * and hands it to the attachments processor. Providers and managers are fetched from
 * DependencyInjector on every call, so no state is cached between calls.
 */
package com.lanberix.streamline.co_js.wrapper

import android.os.Build

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessor
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessorImpl
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.utils.COAttachmentHelper
import com.lanberix.streamline.co_core.CustomAttachment
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.AttachmentStatuses
import com.lanberix.streamline.core.controller.StorageManager
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.core.model.DeviceLocationPoint
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.net.helper.ConnectionHelper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

import org.mozilla.javascript.FunctionObject
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.NativeObject

/**
 * server, modelId and recordId are used only to find the attachment again and to build requests;
 * they are not put as properties, so scripts cannot read them.
 */
data class JsAttachment(
    val id: Int,
    val target_record: String?,
    val field_id: Int?,
    val file_name: String,
    val version: Int?,
    val last_version: Boolean,
    val file_content_type: String?,
    val file_size: Float?,
    val linked_from: Int?,
    val p_lat: Double?,
    val p_lon: Double?,
    val created_at: Long?,
    val created_by: String?,
    val updated_at: Long?,
    val updated_by: String?,
    val path: String,
    val server: String,
    val modelId: Int,
    val recordId: Int
) : NativeObject() {
    private val logger: Logger = LoggerFactory.getLogger(JsAttachment::class.java)

    init {
        // Each value is copied into the property map once, at construction, and nullable fields
        // are stored as they are.
        put("id", this, id)
        put("target_record", this, target_record)
        put("field_id", this, field_id)
        put("file_name", this, file_name)
        put("version", this, version)
        put("last_version", this, last_version)
        put("file_content_type", this, file_content_type)
        put("file_size", this, file_size)
        put("linked_from", this, linked_from)
        put("p_lat", this, p_lat)
        put("p_lon", this, p_lon)
        put("created_at", this, created_at)
        put("created_by", this, created_by)
        put("updated_at", this, updated_at)
        put("updated_by", this, updated_by)
        put("path", this, path)
        // getMethod looks up the public method by name and exact parameter types, so renaming
        // getBuffer or changing its signature fails here at runtime with NoSuchMethodException.
        val getBufferFn =
            FunctionObject("getBuffer", JsAttachment::class.java.getMethod("getBuffer"), this)
        // DONTENUM keeps the function out of property enumeration, so scripts iterating the object
        // see only the data fields.
        defineProperty("getBuffer", getBufferFn, DONTENUM)
        val relateToFn =
            FunctionObject("relateTo", JsAttachment::class.java.getMethod("relateTo", NativeJavaObject::class.java), this)
        defineProperty("relateTo", relateToFn, DONTENUM)
    }

    fun getBuffer(): ByteArray {
        // tryGetBuffer gives null when the file is missing, is a directory, cannot be read, or the
        // device is below API 26; every such case falls through to the download path.
        var result: ByteArray? = tryGetBuffer()
        if (result == null) {
            result = getBufferAfterDownload()
        }
        return result
    }

    private fun tryGetBuffer(): ByteArray? {
        val storageManager: StorageManager = DependencyInjector.getInstance(
            StorageManagerImpl::class.java
        )
        val attachmentFile = storageManager.getFile(file_name)
        if (attachmentFile.exists() && !attachmentFile.isDirectory) {
            return readAllBytes(attachmentFile)
        }
        return null
    }

    private fun readAllBytes(attachmentFile: File): ByteArray? {
        var result: ByteArray? = null
        // java.nio.file.Files exists only from API 26, so older devices always return null here
        // and go through the download path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                result = Files.readAllBytes(attachmentFile.toPath())
            } catch (e: IOException) {
                logger.toError(e)
            }
        }
        return result
    }

    private fun getBufferAfterDownload(): ByteArray {
        val ciProvider = DependencyInjector.getInstance(
            CustomInstanceProviderImpl::class.java
        )
        downloadAttachmentIfNeed(ciProvider)
        val ca = getCustomAttachment(ciProvider)
        var result: ByteArray
        // A null ca also counts as empty here, so getBufferBy(null) is called and falls back to
        // this object's own path.
        if (ca?.localAbsolutePath.isNullOrEmpty()) {
            result = getBufferBy(ca)
        } else {
            // When a local path is known, the file is read again; if it still cannot be read, the
            // result is an empty array, not null.
            result = tryGetBuffer() ?: ByteArray(0)
        }
        return result
    }

    private fun downloadAttachmentIfNeed(ciProvider: CustomInstanceProvider) {
        // A download is started only when a custom object exists for modelId on this server and
        // the local file is absent; otherwise nothing happens.
        val co = getCustomObject(modelId)
        if (co != null) {
            val ca = getCustomAttachment(ciProvider)
            if (!COAttachmentHelper.localFileExists(ca)) {
                COAttachmentHelper.startDownloadFile(server, ca, co)
            }
        }
    }

    private fun getCustomObject(modelId: Int): CustomObject? {
        val coProvider = DependencyInjector.getInstance(
            COProviderImpl::class.java
        )
        return coProvider.getCustomBy(modelId, server)
    }

    private fun getCustomAttachment(ciProvider: CustomInstanceProvider): CustomAttachment? {
        val attachments = ciProvider.getAttachments(server, modelId, recordId)
        // Returns null when no attachment of this record has this object's id.
        return attachments.firstOrNull { a -> a.id == id }
    }

    private fun getBufferBy(ca: CustomAttachment?): ByteArray {
        // IOException is caught and logged, leaving the empty array as the result. A non-2xx
        // response throws a plain Exception, which this catch does not handle, so it reaches the
        // caller of getBuffer.
        var result = ByteArray(0)
        try {
            val fullPath: String = getFullPath()
            var serverAttachmentPath = path
            // The server-relative path from the stored attachment takes priority over the path
            // this object was built with.
            if (ca != null && ca.serverRelativePath != null) {
                serverAttachmentPath = ca.serverRelativePath
            }
            val urlStr: String = NetworkHelper.makeUrl(
                fullPath, COAttachmentHelper.makeRelativeUrlToFile(
                    serverAttachmentPath
                )
            )
            val url = URL(urlStr)
            val jwt: String = getJwt()
            val connection: HttpURLConnection = connect("GET", url, jwt)
            if (isSuccessByResponseCode(connection.responseCode)) {
                result = getResponse(connection)
            } else {
                val message = connection.responseMessage
                connection.disconnect()
                throw Exception(message)
            }
        } catch (e: IOException) {
            logger.toError(e)
        }
        return result
    }

    private fun getFullPath(): String {
        // For server "S", the format gives "S/api/v1/" and the regex strips the one trailing
        // slash, giving "S/api/v1". A server ending in "/" would give "S//api/v1".
        return String.format("%s%s", server, "/api/v1/").replace("/$".toRegex(), "")
    }

    private fun getJwt(): String {
        val userProvider: UserProvider = DependencyInjector.getInstance(
            UserProviderImpl::class.java
        )
        return userProvider.getJwt(server)
    }

    @Throws(IOException::class)
    fun connect(method: String?, url: URL, jwt: String?): HttpURLConnection {
        return ConnectionHelper.Builder(logger)
            .toURL(url.toString()).byHttpMethod(method)
            .withJwt(jwt)
            .connect()
    }

    private fun isSuccessByResponseCode(responseCode: Int): Boolean {
        // Only 200, 201 and 202 count as success; for example 204 or any 3xx is treated as
        // failure.
        return responseCode == 200 || responseCode == 201 || responseCode == 202
    }

    @Throws(IOException::class)
    private fun getResponse(connection: HttpURLConnection): ByteArray {
        val output = ByteArrayOutputStream()
        // The stream is copied in 1024-byte chunks until read returns -1. The finally block
        // disconnects even if reading throws.
        val buffer = ByteArray(1024)

        // Читаем поток в буфер
        var bytesRead = 0
        try {
            connection.getInputStream().use { input: InputStream ->
                while ((input.read(buffer, 0, buffer.size).also { bytesRead = it }) != -1) {
                    output.write(buffer, 0, bytesRead)
                }
            }
        } finally {
            connection.disconnect()
        }

        // Возвращаем результат как ByteArray
        logger.toDebug("Response data size: " + output.size())
        return output.toByteArray()
    }

    fun relateTo(param: NativeJavaObject?) {
        // Any argument that does not unwrap to a JSCustomRecordWrapper, including null, makes the
        // call do nothing.
        val obj = param?.unwrap()
        var server: String? = null
        if (obj is JSCustomRecordWrapper) {
            server = obj.server
        }
        if (obj is JSCustomRecordWrapper) {
            // Returns silently when the wrapper holds no instance.
            val customInstance = obj.instanceWrapper.instance ?: return
            val userProvider: UserProvider = DependencyInjector.getInstance(
                UserProviderImpl::class.java
            )
            // A missing p_lon or p_lat becomes 0.0.
            val location = DeviceLocationPoint(p_lon ?: 0.0, 0.0, p_lat ?: 0.0, 0, "")
            val attachment = CustomAttachment(location, file_name)
            // The new id is below every existing attachment id of the instance, so it never
            // clashes with them.
            attachment.id = getAttachmentMinId(customInstance)
            attachment.status = AttachmentStatuses.CREATE
            attachment.localAbsolutePath = path
            attachment.copyBeforeSend = true
            attachment.parentInstanceParameters = customInstance.fillParameters

            val currentUser = userProvider.getCurrentUser(server)
            attachment.createdBy = currentUser.fullName
            // A fractional size is truncated to a whole number, and a null size becomes 0.
            attachment.fileSize = file_size?.toLong() ?: 0L

            val attachmentsProcessor: CustomAttachmentsProcessor = DependencyInjector.getInstance(
                CustomAttachmentsProcessorImpl::class.java
            )

            val submitResult = attachmentsProcessor.submit(server, customInstance, attachment)
            // A cancelled submit skips both the local save and the server upload.
            if (!submitResult.cancelled) {
                // Instances with a negative id are only saved locally. Others are created on the
                // server first, and only then is the file upload scheduled.
                if (customInstance.id < 0) {
                    attachmentsProcessor.saveLocally(customInstance, attachment, true, false)
                } else {
                    attachmentsProcessor.createOnServer(server, submitResult, true)
                    attachmentsProcessor.scheduleUploadFile(server, attachment)
                }
            }
        }
    }

    private fun getAttachmentMinId(customInstance: CustomInstance?): Int {
        // Starting at 0 makes the result at most -1. For example, ids 5, -2 and -7 give -7, so -8
        // is returned; no attachments or only non-negative ids give -1.
        var id = 0
        if (customInstance?.attachments != null) {
            for (attachment in customInstance.attachments) {
                if (attachment.id < id) {
                    id = attachment.id
                }
            }
        }
        return id - 1
    }
}
