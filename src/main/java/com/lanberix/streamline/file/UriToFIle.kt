/*
 * Copies content chosen by Uri into app storage. Each Uri's display name is sanitized, prefixed
 * with the first free counter, created through StorageManagerImpl, and then filled by streaming
 * the Uri's bytes. copyToStreamlineFolder runs on the caller's thread, and the blocking variant
 * wraps it in runBlocking on the IO dispatcher for Java callers. Files come back in the order of
 * the input Uris.
 */
package com.lanberix.streamline.file

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.StorageManager
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl
import com.lanberix.streamline.utils.Converter
import com.lanberix.streamline.utils.StringUtils

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object UriToFIle {
    @Deprecated(
        "from .java usage",
        ReplaceWith("suspend fun copyToStreamlineFolder()")
    )
    /**
     * Blocks the calling thread until every copy finishes; an exception from any copy propagates,
     * and no list is returned.
     */
    fun copyToStreamlineFolderBlocking(uriList:List<Uri>):List<File>{
        var files = listOf<File>()
        runBlocking {
            files = withContext(Dispatchers.IO) {
                copyToStreamlineFolder(uriList)
            }
        }
        return files
    }

    /**
     * Copies run one after another, so a failure midway throws and leaves the earlier files
     * already on disk.
     */
    fun copyToStreamlineFolder(uriList:List<Uri>):List<File>{
        val context = DependencyInjector.getInstance(Context::class.java)
        val files = uriList
            .map {
                val initialName = Converter.toValidFileName(getFileName(context, it))
                val destinationFile = createDestinationUniqueFile(initialName)
                fromUriToFile(context, it, destinationFile)
            }
        return files
    }

    private fun getFileName(context: Context, uri: Uri): String{
        // The name taken from the Uri's path is the fallback; for content Uris, the provider's
        // DISPLAY_NAME replaces it when the query returns a row with a non-null value.
        var result = StringUtils.getFileNameFromPath(uri.path)
        if (uri.scheme.equals("content")) {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor.use { c ->
                if (c != null && c.moveToFirst()) {
                    val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) c.getString(idx)?.let { result = it }
                }
            }
        }
        return result
    }

    private fun createDestinationUniqueFile(initialName: String): File {
        val storageManager = DependencyInjector.getInstance(StorageManagerImpl::class.java)
        var count = 1
        // A name counts as taken if it exists as either ORIGINAL or COMPRESSED_MEDIA. For example,
        // with 1_a.jpg and 2_a.jpg present, the new file becomes 3_a.jpg.
        while (storageManager.fileExists("${count}_$initialName", StorageManager.FileType.ORIGINAL) || storageManager.fileExists("${count}_$initialName", StorageManager.FileType.COMPRESSED_MEDIA)) {
            count++
        }
        val newFileName = "${count}_$initialName"
        storageManager.createFile(newFileName)
        return storageManager.getFile(newFileName)
    }

    private fun fromUriToFile(context: Context, uriInput: Uri, file: File): File {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            inputStream = context.contentResolver.openInputStream(uriInput)
            outputStream = FileOutputStream(file)
            // Copies in 1 KB chunks until read reports end of stream; a null input stream leaves
            // the created file empty.
            val buffer = ByteArray(1024)
            var read: Int
            if (inputStream != null) {
                while (inputStream.read(buffer).also { read = it } > 0) {
                    outputStream.write(buffer, 0, read)
                }
            }
        } catch (e: Exception) {
            // A failed copy is logged and thrown on, so no empty or partly written file is
            // returned as a copy.
            LoggerFactory.getLogger(UriToFIle::class.java).toError(e)
            throw e
        } finally {
            if (inputStream != null) inputStream.close()
            if (outputStream != null) outputStream.close()
        }
        return file
    }
}
