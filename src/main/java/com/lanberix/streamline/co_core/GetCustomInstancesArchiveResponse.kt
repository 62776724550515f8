/*
 * Gson model holding a count and a list of archive entries; both stay null if absent.
 */
package com.lanberix.streamline.co_core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetCustomInstancesArchiveResponse(
    @Expose @SerializedName("count") val count: Int? = null,
    @Expose @SerializedName("archives") val archives: List<CustomInstancesArchiveResponse>? = null
)
