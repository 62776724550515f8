package com.lanberix.streamline.domain.download

/**
 * These codes must stay in step with DownloadStatusMapper.from, which reads them back.
 */
fun DownloadStatus.toInt(): Int {
    return when (this) {
        is DownloadStatus.WaitingForEnqueue -> 0
        is DownloadStatus.Stopped -> 2
        is DownloadStatus.Completed -> 3
        is DownloadStatus.Failed -> 4
    }
}

fun DownloadStatus.getReason(): String? {
    return when (this) {
        is DownloadStatus.Failed -> reason
        else -> null
    }
}
