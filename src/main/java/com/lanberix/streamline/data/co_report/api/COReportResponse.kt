/*
 * Gson-mapped body of a report reply, with every field nullable so missing JSON keys arrive as
 * null.
 */
package com.lanberix.streamline.data.co_report.api

import com.google.gson.annotations.SerializedName

data class COReportResponse(
    @SerializedName("hash") val hash: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("alias") val alias: String?,
    @SerializedName("data") val data: String?
)
