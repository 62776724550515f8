/*
 * Request parameters extending BaseRequestParameters for a paged, time-anchored query; Gson writes
 * modelId under "co_id" and the other four fields under their own names.
 */
package com.lanberix.streamline.core.json.parameters.custom

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters

data class CIDeletedV2Params(
    @Expose
    @SerializedName("co_id")
    val modelId: Int,
    @Expose
    val direction: String,
    @Expose
    val time : Long,
    @Expose
    val offset : Int,
    @Expose
    val limit : Int
) : BaseRequestParameters()
