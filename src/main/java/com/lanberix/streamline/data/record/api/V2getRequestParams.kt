/*
 * Parameters for the v2 records call: the model as co_id, a direction and a time, and conditions
 * sent as one string.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName

data class V2getRequestParams(
    @SerializedName("co_id")
    val modelId: Int,
    @SerializedName("direction")
    val direction: String,
    @SerializedName("time")
    val time: Long,
    @SerializedName("conditions")
    val conditions: String
)
