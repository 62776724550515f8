/*
 * Holds one download record: the request's fields plus an id, a status, a creation time and an
 * attempt count. As a data class, equality compares every field.
 */
package com.lanberix.streamline.domain.download

import java.io.File

data class Download(
    val id: Long,
    val server: String,
    val url: String,
    val title: String,
    val description: String,
    val destination: File,
    val showNotification: Boolean,
    val allowOnMobileNetwork: Boolean,
    val status: DownloadStatus,
    val createdAt: Long,
    val attempts: Int
)
