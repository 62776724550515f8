/*
 * Converts domain Download objects into DownloadEntity rows for storage. The destination File is
 * flattened to its absolute path, and the status is split into an Int code and a reason through
 * the domain's toInt and getReason extensions.
 */
package com.lanberix.streamline.data.download

import com.lanberix.streamline.domain.download.Download
import com.lanberix.streamline.domain.download.getReason
import com.lanberix.streamline.domain.download.toInt

object DownloadEntityMapper {
    fun fromList(from: List<Download>): List<DownloadEntity> {
        // Maps each item in order, and an empty list gives an empty list.
        return from.map { from(it) }
    }

    fun from(from: Download): DownloadEntity {
        return DownloadEntity(
            requestId = from.id,
            server = from.server,
            url = from.url,
            title = from.title,
            description = from.description,
            destinationAbsolutePath = from.destination.absolutePath,
            showNotification = from.showNotification,
            allowOnMobileNetwork = from.allowOnMobileNetwork,
            status = from.status.toInt(),
            statusReason = from.status.getReason(),
            createdAt = from.createdAt,
            attempts = from.attempts
        )
    }
}
