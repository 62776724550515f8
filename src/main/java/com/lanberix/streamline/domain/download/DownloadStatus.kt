package com.lanberix.streamline.domain.download

/**
 * The set of states is closed, so a when over them needs no else branch. Only Failed carries a
 * reason.
 */
sealed class DownloadStatus {
    object WaitingForEnqueue : DownloadStatus()
    object Stopped : DownloadStatus()
    object Completed : DownloadStatus()
    data class Failed(val reason: String) : DownloadStatus()
}
