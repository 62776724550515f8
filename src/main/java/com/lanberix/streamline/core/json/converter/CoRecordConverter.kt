/*
 * Gson adapter that maps a CoRecord to and from a flat JSON object. The member names are the
 * attribute aliases, and the member values are the attribute values.
 */
package com.lanberix.streamline.core.json.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.lanberix.streamline.co_core.AliasValuePair
import com.lanberix.streamline.co_core.CustomObjectFull

import java.lang.reflect.Type
import java.util.ArrayList

class CoRecordConverter : JsonSerializer<CustomObjectFull.CoRecord>, JsonDeserializer<CustomObjectFull.CoRecord> {
    /**
     * Attributes are written in list order. If two share an alias, JsonObject.add keeps only the
     * later value.
     */
    override fun serialize(src: CustomObjectFull.CoRecord, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val jObj = JsonObject()
        for (pair in src.attributes) {
            jObj.add(pair.alias, context.serialize(pair.value))
        }
        return jObj
    }

    /**
     * The input must be a JSON object, because asJsonObject throws IllegalStateException for any
     * other element.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CustomObjectFull.CoRecord {
        val jObj = json.asJsonObject
        val record = CustomObjectFull.CoRecord()
        val attrs = jObj.entrySet()
        var value: Any?
        val pairs: MutableList<AliasValuePair> = ArrayList()
        for (pair in attrs) {
            // Each value is deserialized as Any, so with Gson's default Object handling, numbers
            // become Double, objects become maps and arrays become lists.
            value = context.deserialize(pair.value, Any::class.java)
            pairs.add(AliasValuePair(pair.key, value))
        }
        record.attributes = pairs
        return record
    }
}
