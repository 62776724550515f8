/*
 * Streams one JSON object into a new CustomObjectFull. parseResource maps each key to a field,
 * handing nested resources to COResourcesParser and handing hashes and record entries to
 * Converter.fromJSON. Unknown keys are skipped. Only order and system accept JSON null. The object
 * being built is held in a field, so one parser should run only one parse at a time.
 */
package com.lanberix.streamline.core.json.converter

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomObjectFull
import com.lanberix.streamline.utils.Converter

class CustomObjectFullParser {

    /**
     * Replaced at the start of every parse call, so an object already returned is not changed by
     * later parses.
     */
    private lateinit var obj : CustomObjectFull

    fun parse(reader: JsonReader): CustomObjectFull {
        obj = CustomObjectFull()
        parseResources(reader)
        return obj
    }

    /**
     * Expects the reader at BEGIN_OBJECT and leaves it just past the matching END_OBJECT, with
     * every key consumed by parseResource.
     */
    private fun parseResources(reader: JsonReader) {
        reader.beginObject()
        while (reader.hasNext()) {
            parseResource(reader)
        }
        reader.endObject()
    }

    /**
     * Each call must consume one name and exactly one value, which is why unknown keys go to
     * skipValue; otherwise the next nextName would land on a value and fail.
     */
    private fun parseResource(reader: JsonReader) {
        when (reader.nextName()) {
            "resources" -> obj.resources = COResourcesParser().parse(reader)
            "hashes" -> obj.hashes = Converter.fromJSON(CustomObject.ListHash::class.java, reader)
            "id" -> obj.id = reader.nextInt()
            "plural" -> obj.plural = reader.nextString()
            "singular" -> obj.singular = reader.nextString()
            "visibility_rule" -> obj.jsVisibilityRule = reader.nextString()
            "name" -> obj.name = reader.nextString()
            "alias" -> obj.alias = reader.nextString()
            "image" -> obj.setImage(reader.nextString())
            "order" -> obj.order = nextIntOrDefault(reader, 0)
            "server" -> obj.server = reader.nextString()
            "system" -> obj.isSystem = nextBoolOrDefault(reader, false)
            "access_script" -> obj.accessScript = reader.nextString()
            "records" -> {
                // An empty array gives an empty list, not null, and elements are converted one at
                // a time as the reader advances.
                val coRecords = mutableListOf<CustomObjectFull.CoRecord>()
                reader.beginArray()
                while (reader.hasNext()) {
                    val coRecord = Converter.fromJSON(CustomObjectFull.CoRecord::class.java, reader)
                    coRecords.add(coRecord)
                }
                reader.endArray()
                obj.records = coRecords
            }
            else -> reader.skipValue()
        }
    }

    // Reads an int, falling back to the default when the value is JSON null
    private fun nextIntOrDefault(reader: JsonReader, default: Int = 0): Int {
        // peek does not consume, so the null must be taken with nextNull; for "order": null this
        // returns 0 and leaves the reader on the next key.
        return if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            default
        } else {
            reader.nextInt()
        }
    }

    // Reads a boolean, falling back to the default when the value is JSON null
    private fun nextBoolOrDefault(reader: JsonReader, default: Boolean = false): Boolean {
        return if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            default
        } else {
            reader.nextBoolean()
        }
    }
}

/**
 * The same loop as the records branch, for any element type; reified T lets T::class.java be
 * passed to Converter.fromJSON.
 */
private inline fun <reified T> parseTypedArray(reader: JsonReader): MutableList<T> {
    val resultList = mutableListOf<T>()
    reader.beginArray()
    while (reader.hasNext()) {
        val item: T = Converter.fromJSON(T::class.java, reader)
        resultList.add(item)
    }
    reader.endArray()
    return resultList
}
