/*
 * Report record holding its hash, alias, type, name, date and raw data as a string.
 */
package com.lanberix.streamline.domain.repository

import java.util.Date

data class COReport(
        val hash: String,
        val type: COReportType,
        val name: String,
        val alias: String,
        val date: Date,
        val data: String
)
