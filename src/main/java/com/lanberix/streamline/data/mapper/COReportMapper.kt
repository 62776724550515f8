package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.co_report.db.COReportEntity
import com.lanberix.streamline.domain.repository.COReport
import com.lanberix.streamline.domain.repository.COReportType

object COReportMapper {

    fun fromEntity(entity: COReportEntity): COReport {
        return COReport(
            hash = entity.hash,
            type = createCOReportType(entity.type),
            name = entity.name,
            alias = entity.alias,
            date = entity.date,
            data = entity.data,
        )
    }

    /**
     * Matching is exact and case-sensitive, so "Graph" or any unrecognised string becomes UNKNOWN
     * instead of failing.
     */
    private fun createCOReportType(type: String): COReportType {
        return when (type) {
            "summary" -> COReportType.SUMMARY
            "graph" -> COReportType.GRAPH
            "table" -> COReportType.TABLE
            else -> COReportType.UNKNOWN
        }
    }
}

fun COReportEntity.toDomain(): COReport =
    COReportMapper.fromEntity(this)
