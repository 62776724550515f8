/*
 * A Gson-mapped GeoJSON feature shown in the legend. Its getters flatten the nested geometry and
 * properties objects, and each yields null when either object or the field is absent.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import com.google.gson.annotations.SerializedName

internal data class JsonFeature(
    @SerializedName("id") override val id: String?,
    @SerializedName("geometry") val geometry: JsonFeatureGeometry?,
    @SerializedName("properties") val properties: JsonFeatureProperties?
) : JsonLegendItem {
    val name: String? get() = properties?.name

    val type: String? get() = geometry?.type

    val section: String? get() = properties?.section

    val group: String? get() = properties?.group

    val textColor: String? get() = properties?.textColor

    val icon: String? get() = properties?.markerSymbol

    val iconColor: String? get() = properties?.markerColor

    val selected: Boolean? get() = properties?.selected

    // "p-legend" may arrive as a number or a string; parse it as a double and truncate to a byte
    override val visible: Byte? get() {
        // Gson stores a bare JSON number in an Any field as a Double. So 1 arrives as 1.0 and
        // "1.9" arrives as text; both become byte 1, and non-numeric text gives null.
        return properties?.visible?.let { legend ->
            legend.toString().toDoubleOrNull()?.toInt()?.toByte()
        }
    }
}
