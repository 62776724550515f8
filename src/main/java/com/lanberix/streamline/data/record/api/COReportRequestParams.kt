/*
 * Request body for Gson: a required alias plus a hash that may be null.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName

data class COReportRequestParams(
    @SerializedName("alias")
    val alias: String,

    @SerializedName("hash")
    val hash: String?
)
