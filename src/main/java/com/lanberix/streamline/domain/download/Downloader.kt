/*
 * Declares download control keyed by server: queuing requests, starting or stopping single or all
 * downloads, resuming waiting ones and cleanup on logout.
 */
package com.lanberix.streamline.domain.download

interface Downloader {
    fun enqueue(request: DownloadRequest)
    suspend fun isEnqueued(server: String, fileName: String): Boolean
    @Deprecated(
        replaceWith = ReplaceWith("suspend fun isEnqueued()"),
        message = "from .java usage"
    )
    /**
     * Blocking twin of isEnqueued for Java callers, which cannot call suspend functions.
     */
    fun isEnqueuedBlocking(server: String, fileName: String): Boolean
    fun start(downloadId: Long)
    fun stop(downloadId: Long)
    fun startAll(server: String)
    fun stopAll(server: String)
    fun notifyWithTodayActualDownloads(server: String)
    fun startAllWaiting(server: String)
    fun onLogout(server: String)
}
