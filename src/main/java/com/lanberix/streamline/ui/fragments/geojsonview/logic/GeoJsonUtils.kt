/*
 * Reads legend-related flags from Gson GeoJSON feature objects and from osmdroid KML features: the
 * geometry type, the movable and editable properties, and the size units.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import com.google.gson.JsonObject

import org.osmdroid.bonuspack.kml.KmlFeature

object GeoJsonUtils {
    /**
     * A feature can be dragged if it is a Point with "movable" true, or if its "editable" value
     * allows it, whatever its geometry.
     */
    fun isDraggable(feature: JsonObject): Boolean {
        val movable =
            feature.get("properties").asJsonObject.get("movable")?.asBoolean ?: false
        return (getType(feature) == "Point" && movable) || isFreeOrAssociated(feature)
    }

    /**
     * Returns null for a null feature, a missing geometry or a JSON-null geometry;
     * {"type":"Point"} yields "Point".
     */
    fun getType(feature: JsonObject?): String? {
        return if (feature?.isJsonObject == true) {
            feature.get("geometry")?.let { element ->
                if (element.isJsonNull) null
                else element.asJsonObject?.get("type")?.asString
            }
        } else null
    }

    fun isFreeOrAssociated(feature: JsonObject): Boolean {
        val editable = feature["properties"].asJsonObject["editable"]?.asString
        return editable == "free" || editable == "associated"
    }

    /**
     * A missing extended-data map or "p-size-units" key counts as false.
     */
    fun isMeters(feature: KmlFeature): Boolean {
        return feature.mExtendedData?.get("p-size-units")?.let {
            it == "meters"
        } ?: false
    }
}
