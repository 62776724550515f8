/*
 * Parses GeoJSON text into a list of JSON objects, treating a single top-level value as a
 * one-element array. Before each object is returned, its own properties object is attached to
 * every nested feature under a parent_properties key, so child features carry their parent's
 * attributes.
 */
package com.lanberix.streamline.data.geojson

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object GeoJsonParser {

    private const val KEY_PROPERTIES = "properties"
    private const val KEY_FEATURES = "features"
    private const val KEY_PARENT_PROPERTIES = "parent_properties"

    /**
     * Top-level entries that are not objects, such as numbers or nulls, are dropped, and the
     * returned objects are the parsed ones, modified in place.
     */
    fun parse(geoJson: String): List<JsonObject> {
        val jsonArray = getJsonArray(geoJson)
        val features = mutableListOf<JsonObject>()
        for (item in jsonArray) {
            (item as? JsonObject)?.let { itemObj ->
                addParentPropertiesToChildren(itemObj)
                features.add(itemObj)
            }
        }
        return features
    }

    private fun getJsonArray(geoJson: String): JsonArray {
        val jsonParser = JsonParser()
        val jsonElement = jsonParser.parse(geoJson)
        if (jsonElement is JsonArray) {
            return jsonElement
        } else {
            // A lone value, for example one FeatureCollection object, becomes a one-element array
            // so parse can loop over it.
            val jsonArray = JsonArray()
            jsonArray.add(jsonElement)
            return jsonArray
        }
    }

    private fun addParentPropertiesToChildren(itemObj: JsonObject) {
        val parentProperties = itemObj.get(KEY_PROPERTIES) as? JsonObject
        val features = itemObj.getAsJsonArray(KEY_FEATURES)
        // Does nothing unless the item has an object-valued properties field and a features array;
        // Gson's getAsJsonArray throws if features exists but is not an array.
        if (parentProperties != null && features != null) {
            for (feature in features) {
                if (feature.isJsonObject) {
                    val featureObj = feature.asJsonObject
                    // A feature with no properties field, or a JSON null there, gets a fresh empty
                    // object, which is then stored back on the feature.
                    val featureProperties = if (featureObj.has(KEY_PROPERTIES) && !featureObj.get(KEY_PROPERTIES).isJsonNull)
                        featureObj.getAsJsonObject(KEY_PROPERTIES)
                    else
                        JsonObject()
                    featureProperties.add(KEY_PARENT_PROPERTIES, parentProperties)
                    featureObj.add(KEY_PROPERTIES, featureProperties)
                }
            }
        }
    }

}
