/*
 * The properties block of a GeoJSON feature, read by JsonFeature's getters.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import com.google.gson.annotations.SerializedName

internal data class JsonFeatureProperties(
    @SerializedName("p-name") val name: String?,
    @SerializedName("section") val section: String?,
    @SerializedName("group") val group: String?,
    @SerializedName("p-text-color") val textColor: String?,
    @SerializedName("marker-symbol") val markerSymbol: String?,
    @SerializedName(value = "marker-color", alternate = ["stroke"]) val markerColor: String?,
    @SerializedName("p-legend") val visible: Any?,
    @SerializedName("selected") val selected: Boolean?
)
