/*
 * Lists the app's log files and shares a chosen one through the system chooser, zipping it first
 * unless it is already a zip. `loadLogs` fills `logs`, and `shareLog` looks items up there by id,
 * so sharing finds nothing until a load has run. A non-zip log is copied into a single-entry zip
 * in temporary storage and then sent as application/zip. Both public methods block the calling
 * thread with `runBlocking` until they finish.
 */
package com.lanberix.streamline.ui.fragments.logs

import android.content.Context
import android.content.Intent

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.StorageManager
import com.lanberix.streamline.data.utils.IntentUtils
import com.lanberix.streamline.domain.Logger

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class LogsPresenterImpl(
    private val l10n: L10NProvider,
    private val storageManager: StorageManager,
    private val logger: Logger
) : LogsPresenter {

    override var logs: List<LogItem> = listOf()

    override fun loadLogs() {
        runBlocking {
            val logFiles = LoggerFactory.getLogs()
            // Ids are positions in the order `getLogs` returns, assigned before sorting by name
            // descending, so an id need not equal list index: files [a, b] get ids 0 and 1, then
            // the list becomes [b(1), a(0)].
            this@LogsPresenterImpl.logs = logFiles
                .mapIndexed { index, logFile -> createLogItem(index, logFile) }
                .sortedByDescending { it.fileName }
        }
    }

    private fun createLogItem(index: Int, logFile: File) = LogItem(
        index,
        logFile.name.substringBefore("."),
        logFile.absolutePath
    )

    override fun shareLog(context: Context, id: Int) {
        runBlocking {
            val selectedLog = logs.find { it.id == id }
            // An unknown id, including any id before `loadLogs`, is only logged and nothing is
            // shared.
            if (selectedLog == null) {
                logger.toError("Can't find selected log to share with id: $id")
                return@runBlocking
            }
            share(context, selectedLog)
        }
    }

    private suspend fun share(context: Context, logItem: LogItem) {
        val logFile = File(logItem.filePath)
        if (isArchived(logFile)) {
            shareFile(context, logFile)
        } else {
            try {
                archiveAndShare(context, logFile)
            } catch (e: Exception) {
                logger.toError("Error occurred during archive and share log file: ${logFile.absolutePath}, cause: $e")
                // Rethrown after logging, so the failure leaves `runBlocking` and reaches the
                // caller of `shareLog`.
                throw e
            }
        }
    }

    /**
     * Case-sensitive, so "LOG.ZIP" would be zipped again.
     */
    private fun isArchived(file: File) = file.extension == "zip"

    private suspend fun archiveAndShare(context: Context, logFile: File) {
        val zipFile = createLocalZipFile(logFile)
        // Deletion waits for the JVM to exit, so the file is still there while the chooser uses
        // it.
        zipFile.deleteOnExit()

        shareFile(context, zipFile)
    }

    private suspend fun createLocalZipFile(logFile: File) = withContext(Dispatchers.IO) {
        // The full file name is kept, so "x.log" becomes "x.log.zip".
        val zipFileName = createZipFileName(logFile.name)
        storageManager.createTempFile(zipFileName)
        // The file is fetched by name from TEMPORARY storage, the same name passed to
        // `createTempFile`.
        val zipFile = storageManager.getFile(zipFileName, StorageManager.FileType.TEMPORARY)

        zipFile(logFile.absolutePath, zipFile.absolutePath)
        return@withContext zipFile
    }
    
    private fun createZipFileName(logName: String) = "${logName}.zip"

    private fun zipFile(sourceFilePath: String, compressedFilePath: String) {
        logger.toTrace("Zip file from $sourceFilePath to $compressedFilePath")

        FileOutputStream(compressedFilePath).use { fos ->
            ZipOutputStream(fos).use { zipOut ->
                val fileToZip = File(sourceFilePath)
                FileInputStream(fileToZip).use { fis ->
                    val zipEntry = ZipEntry(fileToZip.name)
                    zipOut.putNextEntry(zipEntry)
                    val bytes = ByteArray(1024)
                    var length: Int
                    // `read` returns -1 at end of stream, which ends the loop; only the `length`
                    // bytes actually read are written.
                    while (fis.read(bytes).also { length = it } >= 0) {
                        zipOut.write(bytes, 0, length)
                    }
                }
            }
        }
    }

    private fun shareFile(context: Context, file: File) {
        logger.toTrace("Share file ${file.absolutePath}")

        val sharingIntent = IntentUtils.share(context, file)
        sharingIntent.type = "application/zip"

        val dialogTitle = l10n.getStringFor(R.string.logs_fragment_share_dialog_title)
        context.startActivity(Intent.createChooser(sharingIntent, dialogTitle))
    }
}
