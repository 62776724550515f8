/*
 * Gson model for one timed record, pairing an Int id with a Long time.
 */
package com.lanberix.streamline.data.uscheduler.api

import com.google.gson.annotations.SerializedName

data class UScheduledRecordResponse(
    @SerializedName("id")
    val id: Int,
    @SerializedName("time")
    val time: Long
)
