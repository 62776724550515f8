@file:JvmName("COReportMapperKt")

package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.co_report.db.COReportEntity
import com.lanberix.streamline.domain.repository.COReport

fun COReportEntity.toDomain(): COReport =
    COReportMapper.fromEntity(this)
