/*
 * Models a download's state as a sealed set of four cases. Extension helpers convert a state to an
 * integer code and read the failure reason.
 */
package com.lanberix.streamline.domain.download

sealed class DownloadStatus {
    object WaitingForEnqueue : DownloadStatus()
    object Stopped : DownloadStatus()
    object Completed : DownloadStatus()
    data class Failed(val reason: String) : DownloadStatus()
}

/**
 * The codes are 0, 2, 3 and 4; no case maps to 1.
 */
fun DownloadStatus.toInt(): Int {
    return when (this) {
        is DownloadStatus.WaitingForEnqueue -> 0
        is DownloadStatus.Stopped -> 2
        is DownloadStatus.Completed -> 3
        is DownloadStatus.Failed -> 4
    }
}

/**
 * Only Failed returns its reason; every other case returns null.
 */
fun DownloadStatus.getReason(): String? {
    return when (this) {
        is DownloadStatus.Failed -> reason
        else -> null
    }
}
