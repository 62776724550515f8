/*
 * Brings a custom object's instances up to date from archives on the server, unless the object is
 * marked reliable. For each scope, the custom object is loaded to choose a full ("all") or
 * incremental ("after_time") request, which returns a list of archive URLs. Each URL is downloaded
 * to a local zip file. Its first entry is extracted and read as JSON, and the instances, each
 * tagged with the server, are mass-inserted. The two temporary file names are held in locals and
 * set to null once deleted, so cleanup removes only what is left. The collaborators are resolved
 * through DependencyInjector when the class is constructed.
 */
package com.lanberix.streamline.co.delegates

import com.google.gson.stream.JsonReader
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.CSyncScope
import com.lanberix.streamline.core.controller.StorageManager
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.utils.Converter
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.zip.ZipInputStream

internal class FullScopeInstancesSynchronizerDefault: FullScopeInstancesSynchronizer {

    private val ZIP_ARCHIVE_FILE_NAME_PREFIX = "zip_archive_file"
    private val UNZIPPED_ARCHIVE_FILE_NAME_PREFIX = "unzipped_archive_file"

    private val logger = LoggerFactory.getLogger(FullScopeInstancesSynchronizerDefault::class.java)
    private val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider
    private val instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java) as CustomInstanceProvider
    private val storageManager = DependencyInjector.getInstance(StorageManagerImpl::class.java) as StorageManager

    override fun sync(server: String, co: CustomObject, scopes: List<CSyncScope>) {
        // When isReliable is true nothing is fetched. Otherwise each scope's coId is synced in
        // list order, and a StatusException from one scope stops the scopes after it.
        if (co.isReliable) {
            logger.toDebug("Start full custom sync scope not need. Custom object is reliable with id: ${co.id}")
        } else {
            scopes.forEach {  co ->
                syncScopeInstances(server, co.coId)
            }
        }
    }

    private fun syncScopeInstances(server: String, coId: Int) {
        logger.toDebug("Start sync all instances from archive for custom object with id: $coId")
        try {
            val archivesLinks = getInstancesArchives(server, coId)
            downloadArchives(server, archivesLinks)
        } catch (e: StatusException) {
            logger.toError(e)
            val status = e.status
            throw e
        }
    }

    private fun getInstancesArchives(server: String, coId: Int) : List<String> {
        val customObject = coProvider.getCustomBy(coId, server)
        // A lastFullSyncTime of 0 means no full sync is recorded, so every instance is requested.
        // Any other value, for example 5000, asks only for instances after that time.
        val syncType = if (customObject.lastFullSyncTime == 0L) "all" else "after_time"
        return instanceProvider.getInstancesArchives(server, customObject.id, customObject.lastFullSyncTime, syncType)
    }

    private fun downloadArchives(server: String, urls: List<String>) {
        urls.forEach { downloadArchiveFile(server, it) }
    }

    private fun downloadArchiveFile(server: String, url: String) {
        // Failure on one archive is logged and the remaining urls are still processed. Temporary
        // files left by the failing step are deleted as well.
        var zipFile: String? = null
        var unzippedFile: String? = null
        try {
            zipFile = createLocalZipFile(url)
            downloadWithJavaIO(url, zipFile)
            unzippedFile = createLocalUnzippedFile(zipFile)
            unzip(zipFile, unzippedFile)
            // The zip is removed right after extraction, before parsing, so only one temporary
            // file remains while the JSON is read.
            storageManager.deleteFile(zipFile)
            // Clearing the name marks the file as already deleted, so the finally block does not
            // delete it a second time.
            zipFile = null
            parseArchive(server, unzippedFile)
            storageManager.deleteFile(unzippedFile)
            unzippedFile = null
        } catch (e: Exception) {
            logger.toError(e)
        } finally {
            zipFile?.let { storageManager.deleteFile(it) }
            unzippedFile?.let { storageManager.deleteFile(it) }
        }
    }

    private fun createLocalZipFile(url: String): String {
        val fileName = createZipFileName(url)
        storageManager.createTempFile(fileName)
        return fileName
    }

    private fun createZipFileName(url: String): String {
        // Example: "a/b/data.zip?v=1#x" drops the query and fragment, giving "a/b/data.zip", and
        // keeps the text after the last slash or backslash, which is "data.zip".
        val lastSegment = url.substringBefore("?").substringBefore("#")
            .substringAfterLast('/').substringAfterLast('\\')
        // Removes the extension, so "data.zip" becomes "data" and the result is
        // "zip_archive_file_data". A segment without a dot is kept whole.
        val fileName = lastSegment.substringBeforeLast(".")
        return "${ZIP_ARCHIVE_FILE_NAME_PREFIX}_$fileName"
    }

    @Throws(IOException::class)
    private fun downloadWithJavaIO(url: String, localFilename: String) {
        // Copies in 1024-byte chunks until read returns -1 at end of stream. Both streams are
        // closed by use, even when a read or write throws.
        BufferedInputStream(URL(url).openStream()).use { `in` ->
            FileOutputStream(localFilename).use { fileOutputStream ->
                val dataBuffer = ByteArray(1024)
                var bytesRead: Int
                while (`in`.read(dataBuffer, 0, 1024).also { bytesRead = it } != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead)
                }
            }
        }
    }

    private fun createLocalUnzippedFile(zipFileName: String): String {
        val fileName = createUnzippedFileName(zipFileName)
        storageManager.createTempFile(fileName)
        return fileName
    }

    private fun createUnzippedFileName(zipFileName: String): String {
        // Zip names built above usually contain no dot, so the whole name is kept:
        // "zip_archive_file_data" becomes "unzipped_archive_file_zip_archive_file_data".
        val fileName = zipFileName.substringBeforeLast(".")
        return "${UNZIPPED_ARCHIVE_FILE_NAME_PREFIX}_$fileName"
    }

    // Only the first entry of the archive is extracted into the destination file.
    @Throws(IOException::class)
    private fun unzip(zipFile: String, destinationFile: String) {
        val buffer = ByteArray(1024)
        ZipInputStream(FileInputStream(zipFile)).use { zis ->
            zis.nextEntry
            FileOutputStream(destinationFile).use { fos ->
                var len: Int
                while (zis.read(buffer).also { len = it } > 0) {
                    fos.write(buffer, 0, len)
                }
            }
            zis.closeEntry()
        }
    }

    @Throws(IOException::class)
    private fun parseArchive(
        server : String,
        unzippedFile: String
    ) {
       FileInputStream(unzippedFile).use { anInput ->
            saveInstancesFromStream(server, anInput)
        }
    }

    @Throws(IOException::class)
    private fun saveInstancesFromStream(server: String, anInput: InputStream?) {
        val reader = JsonReader(InputStreamReader(anInput, "UTF-8"))
        // Lenient mode lets the reader accept two top-level values in a row: the leading number,
        // which is read and discarded, followed by the array of instances.
        reader.isLenient = true
        reader.use { reader ->
            reader.nextInt()
            reader.beginArray()
            val instances = mutableListOf<CustomInstance>()
            while (reader.hasNext()) {
                // Each call must consume exactly one array element, or hasNext and endArray lose
                // their place in the stream.
                val instance: CustomInstance = Converter.fromJSON(CustomInstance::class.java, reader)
                instance.server = server
                instances.add(instance)
            }
            reader.endArray()
            // All instances from one archive are kept in memory and inserted in a single call
            // after the array closes. An empty array still results in a call with an empty list.
            instanceProvider.massInsert(server, instances)
        }
    }
}
