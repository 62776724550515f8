/*
 * Rebuilds domain Download objects from stored rows, undoing DownloadEntityMapper. The path string
 * becomes a File again, and DownloadStatusMapper turns the Int code plus reason back into a
 * status.
 */
package com.lanberix.streamline.data.download

import com.lanberix.streamline.domain.download.Download
import com.lanberix.streamline.domain.download.DownloadStatusMapper
import java.io.File

object DownloadMapper {
    fun from(from: DownloadEntity): Download {
        return Download(
            id = from.requestId,
            server = from.server,
            url = from.url,
            title = from.title,
            description = from.description,
            destination = File(from.destinationAbsolutePath),
            showNotification = from.showNotification,
            allowOnMobileNetwork = from.allowOnMobileNetwork,
            status = DownloadStatusMapper.from(from.status, from.statusReason),
            createdAt = from.createdAt,
            attempts = from.attempts
        )
    }
}

fun DownloadEntity.toDomain(): Download {
    return DownloadMapper.from(this)
}
