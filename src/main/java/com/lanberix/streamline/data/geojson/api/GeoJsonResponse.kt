/*
 * Gson-mapped reply whose geo_json text may be absent, hence nullable.
 */
package com.lanberix.streamline.data.geojson.api

import com.google.gson.annotations.SerializedName

data class GeoJsonResponse(
    @SerializedName("geo_json")
    val geoJson: String?
)
