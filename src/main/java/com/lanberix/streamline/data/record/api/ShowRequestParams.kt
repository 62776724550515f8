/*
 * Parameters for the show call: the model as co_id, the record ids to fetch, and a related flag.
 */
package com.lanberix.streamline.data.record.api

import com.google.gson.annotations.SerializedName

data class ShowRequestParams(
    @SerializedName("co_id")
    val modelId: Int,
    @SerializedName("related")
    val related: Boolean,
    @SerializedName("ids")
    val ids: List<Int>
)
