/*
 * Gson model for a response that carries a co_id and a list of CustomInstance records, both of
 * them nullable.
 */
package com.lanberix.streamline.co_core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ShowCustomInstancesV2Response(
    @Expose
    @SerializedName("co_id")
    val coId: Int? = null,
    @Expose
    @SerializedName("records")
    val records: List<CustomInstance>? = null
)
