/*
 * Request body for the uscheduler call: a view id, a model id and a start and end date, each sent
 * under a snake_case key.
 */
package com.lanberix.streamline.data.uscheduler.api

import com.google.gson.annotations.SerializedName

import java.util.Date

data class USchedulerRequestParams(
    @SerializedName("view_id")
    val viewId: Int,
    @SerializedName("co_id")
    val modelId: Int,
    @SerializedName("start_date")
    val startDate: Date,
    @SerializedName("end_date")
    val endDate: Date
)
