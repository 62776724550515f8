/*
 * Request parameters carrying the id, serialized by Gson under geo_json_id.
 */
package com.lanberix.streamline.data.geojson.api

import com.google.gson.annotations.SerializedName

data class GeoJsonRequestParams(
    @SerializedName("geo_json_id")
    val geoJsonId: Int
)
