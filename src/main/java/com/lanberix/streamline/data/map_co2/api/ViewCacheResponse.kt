/*
 * View cache reply read by Gson; every field is nullable, so callers must handle absent values.
 */
package com.lanberix.streamline.data.map_co2.api

import com.google.gson.annotations.SerializedName

data class ViewCacheResponse(
    @SerializedName("no_cache") val noCache: Boolean?,
    @SerializedName("expiry_date") val expiryDate: String?,
    @SerializedName("data") val data: String?
)
