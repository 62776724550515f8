/*
 * Identifies a record within a model, sent by Gson as model and record_id.
 */
package com.lanberix.streamline.data.map_co2.api

import com.google.gson.annotations.SerializedName

data class ViewCacheEmbeddedTo(
    @SerializedName("model") val modelAlias: String,
    @SerializedName("record_id") val recordId: Int
)
