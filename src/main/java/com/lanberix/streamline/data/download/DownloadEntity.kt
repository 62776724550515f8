/*
 * Holds one download as a Room row: the destination file is kept as an absolute path string, and
 * the status as an Int code with an optional reason.
 */
package com.lanberix.streamline.data.download

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * requestId is the primary key, so each request id has at most one row.
 */
@Entity(tableName = "downloads")
data class DownloadEntity(@PrimaryKey val requestId: Long,
                          val url: String,
                          val server: String,
                          val title: String,
                          val description: String,
                          val destinationAbsolutePath: String,
                          val showNotification: Boolean,
                          val allowOnMobileNetwork: Boolean,
                          val status: Int,
                          val statusReason: String?,
                          val createdAt: Long,
                          val attempts: Int)
