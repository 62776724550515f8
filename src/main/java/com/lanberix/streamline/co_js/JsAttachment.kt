/*
 * Exposes one stored file attachment to Rhino JavaScript as a plain object whose properties mirror
 * the constructor fields, plus two hidden callable functions. getBuffer returns the file bytes by
 * trying local storage by file name first, then starting a download when the local copy is
 * missing, and finally falling back to an authenticated HTTP GET against the attachment's server.
 * relateTo copies this attachment onto another record and passes the copy to the attachments
 * processor, which either saves it locally or creates it on the server and schedules the upload.
 * Collaborators come from DependencyInjector on every call, and the object holds no state beyond
 * its constructor values.
 */
package com.lanberix.streamline.co_js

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
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.core.model.DeviceLocationPoint
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.net.helper.ConnectionHelper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

import org.mozilla.javascript.FunctionObject
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.NativeObject

/**
 * Snake-case fields become JavaScript properties. server, modelId and recordId are kept only for
 * provider lookups and URL building.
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

    /**
     * Each value is stored under its field name as it is, nulls included. Lookup-only fields are
     * not exposed to scripts.
     */
    init {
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
        // The function is bound by reflection to the public no-argument getBuffer. Renaming it or
        // changing its signature makes getMethod throw while the object is built. DONTENUM keeps
        // it out of property enumeration.
        defineProperty(
            "getBuffer",
            FunctionObject(
                "getBuffer",
                JsAttachment::class.java.getMethod("getBuffer"),
                this
            ),
            DONTENUM
        )
        // relateTo is bound the same way and needs exactly one NativeJavaObject parameter.
        defineProperty(
            "relateTo",
            FunctionObject(
                "relateTo",
                JsAttachment::class.java.getMethod("relateTo", NativeJavaObject::class.java),
                this
            ),
            DONTENUM
        )
    }

    /**
     * A download is started only when the custom object for modelId is found and no local file
     * exists for the matched attachment.
     */
    private fun downloadAttachmentIfNeed(ciProvider: CustomInstanceProvider) {
        val co = getCustomObject(modelId)
        co?.let { customObject ->
            val customAttachment = getCustomAttachment(ciProvider)
            if (!COAttachmentHelper.localFileExists(customAttachment)) {
                COAttachmentHelper.startDownloadFile(server, customAttachment, customObject)
            }
        }
    }

    // Returns an id below every existing attachment id of the instance, at most -1
    private fun getAttachmentMinId(customInstance: CustomInstance?): Int {
        // For example, ids 3, -2 and -5 give -6, and an instance with no attachments gives -1.
        var minId = 0
        customInstance?.attachments?.forEach { attachment ->
            if (attachment.id < minId) minId = attachment.id
        }
        return minId - 1
    }

    private fun getBufferAfterDownload(): ByteArray {
        val ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        downloadAttachmentIfNeed(ciProvider)
        // If the provider's record has a local path, the bytes are read again by file name, and an
        // empty array is returned if that still fails. With no local path the bytes come from the
        // network. When no record matches, the network request uses this object's own path.
        return getCustomAttachment(ciProvider)?.run {
            if (!localAbsolutePath.isNullOrEmpty()) {
                tryGetBuffer() ?: Array(0) { 0.toByte() }.toByteArray()
            } else {
                getBufferBy(this)
            }
        } ?: getBufferBy(null)
    }

    private fun getBufferBy(attachment: CustomAttachment?): ByteArray {
        return try {
            val fullPath = getFullPath()
            val urlToFile = COAttachmentHelper.makeRelativeUrlToFile(attachment?.serverRelativePath ?: path)
            val url = URL(NetworkHelper.makeUrl(fullPath, urlToFile))
            val connection = connect("GET", url, getJwt())
            try {
                if (isSuccessByResponseCode(connection.responseCode)) {
                    getResponse(connection)
                } else throw Exception(connection.responseMessage)
            } finally {
                // The connection is disconnected whether the read succeeds or throws.
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Only I/O failures are logged and turned into an empty array.
            logger.toError(e)
            return Array(0) { 0.toByte() }.toByteArray()
        }
    }

    private fun getCustomAttachment(ciProvider: CustomInstanceProvider): CustomAttachment? {
        return ciProvider.getAttachments(server, modelId, recordId).find {
            it.id == id
        }
    }

    private fun getCustomObject(modelId: Int): CustomObject? {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        return coProvider.getCustomBy(modelId, server)
    }

    private fun getFullPath(): String = "$server${"/api/v1/"}".replace("/$".toRegex(), "")
    private fun getJwt(): String? {
        val userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
        return userProvider.getJwt(server)
    }

    private fun getResponse(connection: HttpURLConnection): ByteArray {
        // use closes the input stream once reading ends. The body is copied in chunks of up to
        // 1024 bytes until read returns -1.
        connection.inputStream.use { input ->
            val buffer = ByteArrayOutputStream()
            val byteArray = ByteArray(1024)
            var read: Int
            while (input.read(byteArray, 0, byteArray.size).also { read = it } != -1) {
                buffer.write(byteArray, 0, read)
            }
            logger.toDebug("Response data size: ${buffer.size()}")
            return buffer.toByteArray()
        }
    }

    @Throws(IOException::class)
    fun connect(method: String?, url: URL, jwt: String?): HttpURLConnection {
        val port = url.port
        // URL.port is -1 when the URL names no port, so the builder then gets only the host. An
        // explicit port is passed twice.
        val conf = if (port > 0) {
            ConnectionHelper.Builder(logger).to(url.host, port, port)
        } else ConnectionHelper.Builder(logger).to(url.host)
        val builder = conf.withFile(url.file)
            .byHttpMethod(method)
            .withJwt(jwt)
        return if (isSecureConnectionOn("${url.protocol}://")) {
            builder.getHttpsConnection() ?: throw IOException("Cannot open connection")
        } else {
            builder.connect()
        }
    }

    private fun isSecureConnectionOn(host: String?): Boolean = host?.contains(HTTPS_SCHEME) ?: false

    private fun isSuccessByResponseCode(responseCode: Int): Boolean {
        return responseCode == HttpURLConnection.HTTP_OK
                || responseCode == HttpURLConnection.HTTP_CREATED
                || responseCode == HttpURLConnection.HTTP_ACCEPTED
    }

    private fun readAllBytes(file: File): ByteArray? {
        // Files.readAllBytes needs API level 26. On older devices this returns null, so getBuffer
        // always takes the download or network path there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Files.readAllBytes(file.toPath())
            } catch (e: IOException) {
                logger.toError(e)
                null
            }
        } else null
    }

    private fun tryGetBuffer(): ByteArray? {
        val file = DependencyInjector.getInstance(StorageManagerImpl::class.java)
            .getFile(file_name)
        // A missing path or a directory yields null instead of an error.
        return if (file.exists() && !file.isDirectory) readAllBytes(file) else null
    }

    @Throws(Exception::class)
    fun getBuffer(): ByteArray = tryGetBuffer() ?: getBufferAfterDownload()

    @Throws(StatusException::class)
    fun relateTo(args: NativeJavaObject?) {
        // If the argument is not a record wrapper or holds no instance, the call returns without
        // doing anything.
        val wrapper = args?.unwrap() as? JSCustomRecordWrapper
        val server = wrapper?.getServer()
        wrapper?.getInstanceWrapper()?.getInstance()?.let { relatedTo ->
            val userProvider: UserProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
            // Missing coordinates default to 0.0.
            val point = DeviceLocationPoint(p_lon ?: 0.0, 0.0, p_lat ?: .0, 0, "")
            val attachment = CustomAttachment(point, file_name)
            // The new id is lower than every id already on the target instance, so it cannot clash
            // with them.
            attachment.id = getAttachmentMinId(relatedTo)
            attachment.status = AttachmentStatuses.CREATE
            attachment.localAbsolutePath = path
            // The file is registered from this attachment's path and marked to be copied before
            // sending.
            attachment.copyBeforeSend = true
            attachment.parentInstanceParameters = relatedTo.fillParameters
            val user = userProvider.getCurrentUser(server)
            attachment.createdBy = user.fullName
            // The float size is truncated, so 1234.9 becomes 1234, and a null size becomes 0.
            attachment.fileSize = file_size?.toLong() ?: 0

            val processor: CustomAttachmentsProcessor =
                DependencyInjector.getInstance(CustomAttachmentsProcessorImpl::class.java)
            val result = processor.submit(server, relatedTo, attachment)
            // If submission was cancelled, nothing is saved or sent.
            if (!result.cancelled) {
                // For an instance with a negative ID the attachment is only saved locally.
                // Otherwise it is created on the server first and the file upload is scheduled
                // afterwards.
                if (relatedTo.getID() < 0) {
                    processor.saveLocally(relatedTo, attachment, true, false)
                } else {
                    processor.createOnServer(server, result, true)
                    processor.scheduleUploadFile(server, attachment)
                }
            }
        }
    }

    companion object {
        /**
         * Matched as a substring of the URL's protocol plus "://".
         */
        private var HTTPS_SCHEME: String = "https://"
    }
}
