/*
 * Gson model for a deleted-records response, carrying a count and record ids.
 */
package com.lanberix.streamline

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Both fields default to null, so a response without them still parses.
 */
data class CIDeletedV2Response(
    @Expose
    val count: Int? = null,

    @Expose
    @SerializedName("records")
    val recordIds: List<Int>? = null
)
