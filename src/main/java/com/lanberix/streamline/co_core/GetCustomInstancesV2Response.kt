/*
 * Gson model for a response that carries a count and a list of CustomInstance records, both of
 * them nullable.
 */
package com.lanberix.streamline.co_core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetCustomInstancesV2Response(
    @Expose
    @SerializedName("count")
    val count: Int? = null,
    @Expose
    @SerializedName("records")
    val records: List<CustomInstance>? = null
)
