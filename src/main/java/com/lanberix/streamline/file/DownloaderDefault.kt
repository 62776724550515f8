/*
 * Queues HTTP file downloads, runs them on a pool of three threads and records each download's
 * status through DownloadsRepository. Public methods hand their bookkeeping to one single-threaded
 * coroutine scope, while DownloadTask runnables stream bytes into the destination file. The
 * downloadTasks map is shared by the management thread, worker threads and blocking callers; the
 * @Synchronized helpers guard it. An entry is added before a task is submitted and is removed when
 * the task exits or is stopped. A task that throws returns to WaitingForEnqueue, or becomes Failed
 * once the attempts count it was enqueued with reaches 9.
 */
package com.lanberix.streamline.file

import androidx.collection.SimpleArrayMap

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.delegate.DownloadsStatusNotifier
import com.lanberix.streamline.domain.download.Download
import com.lanberix.streamline.domain.download.DownloadRequest
import com.lanberix.streamline.domain.download.DownloadStatus
import com.lanberix.streamline.domain.download.Downloader
import com.lanberix.streamline.domain.download.DownloadsRepository
import com.lanberix.streamline.domain.repository.UserRepository
import com.lanberix.streamline.domain.util.DateUtils
import com.lanberix.streamline.net.helper.ConnectionHelper

import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.Calendar
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DownloaderDefault(
    private val log: Logger,
    private val downloadsRepository: DownloadsRepository,
    private val downloadsStatusNotifier: DownloadsStatusNotifier,
    private val userRepository: UserRepository
) : Downloader {

    /**
     * Management coroutines all run on this one thread, so their steps never run in parallel,
     * though they may interleave at suspension points.
     */
    private val manageScope =
        CoroutineScope(Executors.newFixedThreadPool(1).asCoroutineDispatcher())
    /**
     * At most three transfers run at once; further submitted tasks wait in the executor's queue.
     */
    private val downloadsExecutor = Executors.newFixedThreadPool(3)
    /**
     * Keyed by download id; an entry means the download is queued or running.
     */
    private val downloadTasks = SimpleArrayMap<Long, DownloadTask>()

    override fun enqueue(request: DownloadRequest) {
        manageScope.launch {
            log.toDebug("Downloader: enqueue by $request")

            // The id comes only from the URL, so a second request for the same URL is ignored
            // while the first one is still tracked.
            val downloadId = request.url.hashCode().toLong()
            if (hasDownloadTask(downloadId)) {
                log.toDebug("Downloader: ignore, already enqueued $downloadId")
                return@launch
            }

            val download = Download(
                id = downloadId,
                server = request.server,
                url = request.url,
                title = request.title,
                description = request.description,
                destination = request.destination,
                showNotification = request.showNotification,
                allowOnMobileNetwork = request.allowOnMobileNetwork,
                status = DownloadStatus.WaitingForEnqueue,
                createdAt = System.currentTimeMillis(),
                attempts = 0
            )

            // Removes the old record matched by URL, so the new record, starting at attempts 0,
            // replaces it.
            downloadsRepository.deleteByFileName(
                server = download.server,
                fileName = download.url
            )

            stopDownloadTask(download.id)

            // Goes to the private suspend overload, which saves the record and submits the task.
            enqueue(download)
        }
    }

    /**
     * The running task leaves its loop after its current write and saves no status of its own, so
     * Stopped is saved here; the partial file stays until the next run deletes it.
     */
    override fun stop(downloadId: Long) {
        manageScope.launch {
            log.toTrace("Downloader: stop $downloadId")

            stopDownloadTask(downloadId)

            downloadsRepository.getById(downloadId)?.let { download ->
                downloadsRepository.save(
                    download.copy(status = DownloadStatus.Stopped)
                )
            }
        }
    }

    override fun start(downloadId: Long) {
        manageScope.launch {
            log.toTrace("Downloader: start $downloadId")

            downloadsRepository.getById(downloadId)?.let { download ->
                enqueue(download)
            }
        }
    }

    /**
     * Stops tracked tasks for every server, because the map is not keyed by server, but marks only
     * this server's WaitingForEnqueue records as Stopped. Running downloads also carry that
     * status, so they are included.
     */
    override fun stopAll(server: String) {
        manageScope.launch {
            log.toTrace("Downloader: stop all current downloads for $server")

            stopAllDownloadTasks()

            downloadsRepository
                .getAllByStatuses(
                    server = server,
                    DownloadStatus.WaitingForEnqueue
                )
                .map { d -> d.copy(status = DownloadStatus.Stopped) }
                .takeIf { list -> list.isNotEmpty() }
                ?.let { list -> downloadsRepository.saveAll(list) }
        }
    }

    /**
     * Records already tracked are skipped by the private enqueue.
     */
    override fun startAll(server: String) {
        manageScope.launch {
            log.toTrace("Downloader: start all downloads for $server")

            downloadsRepository
                .getAllByStatuses(
                    server = server,
                    DownloadStatus.WaitingForEnqueue,
                    DownloadStatus.Stopped
                )
                .forEach { download -> enqueue(download) }
        }
    }

    /**
     * Resubmits downloads that a failed attempt put back to WaitingForEnqueue; nothing in this
     * class does so automatically.
     */
    override fun startAllWaiting(server: String) {
        log.toDebug("Downloader: start all waiting for $server")
        manageScope.launch {
            downloadsRepository
                .getAllByStatuses(
                    server = server,
                    DownloadStatus.WaitingForEnqueue
                )
                .forEach { download -> enqueue(download) }
        }
    }

    /**
     * Returns false when no record matches or when the record has no tracked task, whatever its
     * stored status.
     */
    override suspend fun isEnqueued(server: String, fileName: String): Boolean {
        return downloadsRepository.getByFileName(server, fileName)
            ?.let { hasDownloadTask(it.id) } ?: false
    }

    /**
     * Blocks the calling thread until the repository lookup returns.
     */
    override fun isEnqueuedBlocking(server: String, fileName: String): Boolean {
        return runBlocking {
            isEnqueued(server, fileName)
        }
    }

    override fun notifyWithTodayActualDownloads(server: String) {
        manageScope.launch {
            // The day starts at midnight in the device's default time zone, as given by
            // Calendar.getInstance.
            val startOfDay = DateUtils.startOfDay(Calendar.getInstance().time)
            downloadsRepository
                .getAllSince(server, startOfDay.time)
                .let { list -> downloadsStatusNotifier.notifyAboutActualDownloads(list) }
        }
    }

    override fun onLogout(server: String) {
        log.toDebug("Downloader: on logout from $server")
        // Runs on the caller's thread instead of manageScope, so every task is stopped before
        // logout continues; the ids of the stopped tasks are set back to waiting.
        runBlocking {
            stopAllDownloadTasks()
                .takeIf { list -> list.isNotEmpty() }
                ?.let { list -> downloadsRepository.makeWaiting(list) }
        }
    }

    /**
     * An inner class, so it can use the outer repository, the notifier and the synchronized map
     * helpers.
     */
    inner class DownloadTask(private val download: Download) : Runnable {

        /**
         * Written by stop() on the management thread and read by the worker loop, so it must be
         * volatile.
         */
        @Volatile
        private var isStopped: Boolean = false

        override fun run() {
            var connection: HttpURLConnection? = null
            var networkFileStream: InputStream? = null
            var bis: BufferedInputStream? = null
            var outputStream: OutputStream? = null

            try {
                // Each run starts from an empty file; bytes from an earlier partial run are
                // discarded and never resumed.
                deleteCurrentFile()
                download.destination.createNewFile()

                connection = ConnectionHelper
                    .Builder(log)
                    .withSession(userRepository.getSession(download.server))
                    .toURL(download.url)
                    .connect()

                if (connection == null) {
                    exitWithFailedStatus("Cannot open connection to file")
                    return
                }

                networkFileStream = connection.inputStream
                if (networkFileStream == null) {
                    exitWithFailedStatus("Cannot open connection to file")
                    return
                }

                bis = BufferedInputStream(networkFileStream)


                // The first read happens before the file is opened. Each pass writes only the
                // count returned. For a 20000-byte body this could be 8192, 8192, then 3616, and
                // then -1 ends the loop.
                val buffer = ByteArray(8192)
                var read = bis.read(buffer)

                outputStream = FileOutputStream(download.destination, true)

                while (!isStopped && read != -1) {
                    outputStream.write(buffer, 0, read)
                    read = bis.read(buffer)
                }

                // A stopped task saves no status; whoever called stop() already removed its map
                // entry.
                if (!isStopped) {
                    exitWithSuccessStatus()
                }
            } catch (e: Exception) {
                log.toError(e)
                // The check uses the attempts value captured at enqueue. A record enqueued with 9
                // attempts that fails is saved as Failed with 10; one enqueued with 3 is saved as
                // waiting with 4.
                if (download.attempts >= 9) {
                    exitWithFailedStatus(e.message)
                } else {
                    exitWithWaitingStatus()
                }
            } finally {
                // Runs after every path through run, including the early returns for a missing
                // connection or stream.
                try {
                    outputStream?.flush()
                    outputStream?.close()
                    bis?.close()
                    networkFileStream?.close()
                    connection?.disconnect()
                } catch (e: IOException) {
                }
            }
        }

        fun stop() {
            isStopped = true
        }

        /**
         * Reloads the record so the increment applies to the stored attempts; nothing is saved if
         * the record has been deleted.
         */
        private fun exitWithWaitingStatus() {
            deleteCurrentFile()
            runBlocking {
                downloadsRepository.getById(download.id)
            }?.let { actual ->
                runBlocking {
                    downloadsRepository
                        .save(
                            actual.copy(
                                status = DownloadStatus.WaitingForEnqueue,
                                attempts = actual.attempts + 1
                            )
                        )
                }
            }
            // Dropping the entry lets startAll or startAllWaiting submit this download again.
            removeDownloadTask(download.id)

        }

        /**
         * A null message, which some exceptions have, is stored as "Unknown error".
         */
        private fun exitWithFailedStatus(errorMessage: String?) {
            deleteCurrentFile()
            runBlocking {
                downloadsRepository.getById(download.id)
            }?.let { actual ->
                runBlocking {
                    downloadsRepository.save(
                        actual.copy(
                            status = DownloadStatus.Failed(errorMessage ?: "Unknown error"),
                            attempts = actual.attempts + 1
                        )
                    )
                }
            }
            removeDownloadTask(download.id)
        }

        private fun deleteCurrentFile() {
            if (download.destination.exists()) {
                download.destination.delete()
            }
        }

        private fun exitWithSuccessStatus() {
            runBlocking {
                downloadsRepository.getById(download.id)
            }?.let { actual ->
                runBlocking {
                    downloadsRepository.save(
                        actual.copy(
                            status = DownloadStatus.Completed,
                            attempts = actual.attempts + 1
                        )
                    )
                }
                // The notifier receives the record as it was loaded, before the copy marked
                // Completed.
                downloadsStatusNotifier.notifyDownloadCompleted(actual)
            }
            removeDownloadTask(download.id)
        }
    }

    /**
     * Shared by every start path, which all run on manageScope.
     */
    private suspend fun enqueue(download: Download) {
        log.toDebug("Downloader: enqueue download $download")
        if (hasDownloadTask(download.id)) {
            log.toDebug("Downloader: ignore, already enqueued $download")
            return
        }

        // The record is marked waiting before submission, because the task itself never saves an
        // in-progress status.
        downloadsRepository.save(download.copy(status = DownloadStatus.WaitingForEnqueue))

        val downloadTask = DownloadTask(download)
        // The entry is added before submit, so hasDownloadTask reports the download even while it
        // waits for a free thread.
        putDownloadTask(download.id, downloadTask)
        downloadsExecutor.submit(downloadTask)
    }

    /**
     * These helpers lock on the DownloaderDefault instance, so calls from worker threads, the
     * management thread and blocking callers are serialized.
     */
    @Synchronized
    private fun stopDownloadTask(downloadId: Long) {
        downloadTasks.remove(downloadId)?.stop()
    }

    @Synchronized
    private fun stopAllDownloadTasks(): List<Long> {
        val ids = mutableListOf<Long>()
        (0 until downloadTasks.size())
            .forEach { index ->
                ids.add(downloadTasks.keyAt(index))
                downloadTasks.valueAt(index).stop()
            }
        downloadTasks.clear()
        return ids
    }

    @Synchronized
    private fun putDownloadTask(downloadId: Long, downloadTask: DownloadTask) {
        downloadTasks.put(downloadId, downloadTask)
    }

    @Synchronized
    private fun removeDownloadTask(downloadId: Long) {
        // Called by a task when it exits through a status handler.
        downloadTasks.remove(downloadId)
    }

    @Synchronized
    private fun hasDownloadTask(downloadId: Long): Boolean {
        return downloadTasks.containsKey(downloadId)
    }
}
