/*
 * A Gson-mapped legend group that shares its id and visibility contract with features through
 * JsonLegendItem.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import com.google.gson.annotations.SerializedName

internal data class JsonGroup(
    @SerializedName("id") override val id: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("section") val section: String?,
    @SerializedName("color") val color: String?,
    @SerializedName("icon-color") val iconColor: String?,
    @SerializedName("icon") val icon: String?,
    @SerializedName("selected") val selected: Boolean?,
    @SerializedName("p-legend") override val visible: Byte?,
) : JsonLegendItem
