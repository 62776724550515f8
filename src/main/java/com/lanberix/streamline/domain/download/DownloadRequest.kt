package com.lanberix.streamline.domain.download

import java.io.File

/**
 * Request download file
 *
 * @param server         alias of server
 * @param url            url to download
 * @param title          name title
 * @param description    description of file
 * @param destination    destination file
 * @param showNotification show notification
 * @param allowOnMobileNetwork download when network is mobile
 */
data class DownloadRequest(
    val server: String,
    val url: String,
    val title: String = "",
    val description: String = "",
    val destination: File,
    val showNotification: Boolean = false,
    val allowOnMobileNetwork: Boolean = true
)
