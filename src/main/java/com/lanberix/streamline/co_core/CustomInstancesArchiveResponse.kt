/*
 * Gson model of one archive entry with a count, a start time and a link, each null when missing.
 */
package com.lanberix.streamline.co_core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CustomInstancesArchiveResponse(
    @Expose @SerializedName("count") val count: Int? = null,
    @Expose @SerializedName("start_time") val startTime: Long? = null,
    @Expose @SerializedName("link") val link: String? = null
)
