/*
 * Request body for a view cache fetch; Gson sends modelId as co_id, and embeddedTo may be null.
 */
package com.lanberix.streamline.data.map_co2.api

import com.google.gson.annotations.SerializedName

data class ViewCacheRequestParams(
    @SerializedName("co_id") val modelId: Int,
    @SerializedName("embedded_to") val embeddedTo: ViewCacheEmbeddedTo?,
    @SerializedName("appearance_id") val appearanceId: Int,
    @SerializedName("view") val view: ViewCacheView
)
