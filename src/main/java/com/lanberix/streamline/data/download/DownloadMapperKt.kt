@file:JvmName("DownloadMapperKt")

package com.lanberix.streamline.data.download

import com.lanberix.streamline.domain.download.Download

fun DownloadEntity.toDomain(): Download {
    return DownloadMapper.from(this)
}
