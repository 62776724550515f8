/*
 * Turns an integer status code and optional reason into a DownloadStatus.
 */
package com.lanberix.streamline.domain.download

object DownloadStatusMapper {
    fun from(statusCode: Int, statusReason: String?): DownloadStatus {
        return when (statusCode) {
            2 -> DownloadStatus.Stopped
            3 -> DownloadStatus.Completed
            4 -> DownloadStatus.Failed(reason = statusReason ?: "Unknown error")
            else -> DownloadStatus.WaitingForEnqueue
        }
    }
}
