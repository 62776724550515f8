/*
 * Gson-deserialized record pairing a view's alias and numeric id with a type string.
 */
package com.lanberix.streamline.data.map_co2.api

import com.google.gson.annotations.SerializedName

data class ViewCacheView(
    @SerializedName("alias") val alias: String,
    @SerializedName("id") val id: Int,
    @SerializedName("type") val type: String,
)
