/*
 * Turns a JSON legend object into a JsonLegend by reading its sections, groups and features
 * arrays, each through the Gson context. A key that is absent or JSON null yields an empty list
 * instead. Any exception, such as input that is not an object, is printed and makes the whole
 * result null.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.logic

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Deserializes the JSON legend into the classes:
 * @see JsonLegend.sections: [ JsonSection]
 * @see JsonLegend.groups: [ JsonGroup]
 * @see JsonLegend.features: [ JsonFeature]
 */
internal object JsonLegendDeserializer : JsonDeserializer<JsonLegend?> {
    private const val KEY_SECTIONS = "sections"
    private const val KEY_GROUPS = "groups"
    private const val KEY_FEATURES = "features"
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): JsonLegend? {
        try {
            val obj = json.asJsonObject
            val sections: List<JsonSection> = if (obj.has(KEY_SECTIONS) && !obj[KEY_SECTIONS].isJsonNull) {
                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // the context builds JsonSection items rather than untyped maps.
                val listType = object : TypeToken<ArrayList<JsonSection?>?>() {}.type
                context.deserialize(obj[KEY_SECTIONS], listType)
            } else {
                listOf()
            }
            val groups: List<JsonGroup> = if (obj.has(KEY_GROUPS) && !obj[KEY_GROUPS].isJsonNull) {
                val listType = object : TypeToken<ArrayList<JsonGroup?>?>() {}.type
                context.deserialize(obj[KEY_GROUPS], listType)
            } else {
                listOf()
            }
            val features: List<JsonFeature> = if (obj.has(KEY_FEATURES) && !obj[KEY_FEATURES].isJsonNull) {
                val listType = object : TypeToken<ArrayList<JsonFeature?>?>() {}.type
                context.deserialize(obj[KEY_FEATURES], listType)
            } else {
                listOf()
            }
            return JsonLegend(sections, groups, features)
        } catch (e: java.lang.Exception) {
            // Failures inside nested deserialization also land here, so one malformed entry
            // discards the entire legend.
            e.printStackTrace()
            return null
        }
    }
}
