/*
 * Maps only the GeoJSON geometry "type"; Gson ignores other geometry members.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import com.google.gson.annotations.SerializedName

internal data class JsonFeatureGeometry(
    @SerializedName("type") val type: String?
)
