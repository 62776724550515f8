/*
 * Gson model of one scheduled task: a model id, an alias and its timed records, each of which may
 * be null.
 */
package com.lanberix.streamline.data.uscheduler.api

import com.google.gson.annotations.SerializedName

data class UScheduledTaskResponse(
    @SerializedName("co_id")
    val modelId: Int?,
    @SerializedName("co_alias")
    val modelAlias: String?,
    @SerializedName("records")
    val records: Array<UScheduledRecordResponse>?,
)
