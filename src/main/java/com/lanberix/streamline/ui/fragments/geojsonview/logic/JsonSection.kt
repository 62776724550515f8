/*
 * Holds one legend section as Gson reads it, each property bound to its JSON key; the p-legend key
 * fills the visible value shared through JsonLegendItem.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import com.google.gson.annotations.SerializedName

internal data class JsonSection(
    @SerializedName("id") override val id: String,
    @SerializedName("name") val name: String?,
    @SerializedName("color") val color: String?,
    @SerializedName("icon-color") val iconColor: String?,
    @SerializedName("bg-color") val bgColor: String?,
    @SerializedName("icon") val icon: String?,
    @SerializedName("selected") val selected: Boolean?,
    @SerializedName("p-legend") override val visible: Byte?
) : JsonLegendItem
