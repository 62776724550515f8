/*
 * Declares callbacks that report the list of currently running downloads and each download that
 * completes.
 */
package com.lanberix.streamline.domain.delegate

import com.lanberix.streamline.domain.download.Download

interface DownloadsStatusNotifier {
    /**
     * Informs about actually running downloads
     */
    fun notifyAboutActualDownloads(downloads: List<Download>)

    fun notifyDownloadCompleted(download: Download)
}
