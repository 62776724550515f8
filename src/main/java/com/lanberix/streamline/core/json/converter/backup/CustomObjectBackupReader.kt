/*
 * Reads a backup JSON stream into CustomObjectFull objects with Gson's streaming JsonReader, one
 * token at a time. Each reader method works the same way: it consumes a JSON null and returns
 * null, or it opens an object, assigns each known key, skips unknown keys with a debug log, and
 * closes the object. Nested structures go to private helpers or to the lazily built
 * COResourcesBackupReader. The file-level extension functions turn null tokens into null or into
 * defaults and read arrays element by element. Every method expects the reader to sit just before
 * the value it reads.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.AliasValuePair
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomObjectFull
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.utils.Converter
import java.lang.reflect.Field

class CustomObjectBackupReader {

    private val logger: Logger = LoggerFactory.getLogger(CustomObjectBackupReader::class.java)

    /**
     * Built on the first "resources" key and then shared by readCoMeta and readCoRecords, so a
     * stream with no resources never creates it.
     */
    private val resourcesReader: COResourcesBackupReader by lazy {
        COResourcesBackupReader()
    }

    /**
     * Fills a fresh CustomObjectFull from the recognised keys in any order. Keys missing from the
     * JSON leave those fields as the constructor set them, and a JSON null returns null once the
     * token is consumed.
     */
    fun readCoMeta(reader: JsonReader): CustomObjectFull? {
        var co: CustomObjectFull? = null

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
        } else {
            co = CustomObjectFull()
            reader.beginObject()
            while (reader.hasNext()) {
                when (val name = reader.nextName()) {
                    "id" -> {
                        // A JSON null id becomes 0 through the default of nextIntOrDefault.
                        co.id = reader.nextIntOrDefault()
                        // Logged at error level once per object, as soon as its id is read.
                        logger.toError("start readCoMeta CoID: ${co.id}")
                    }
                    "server" -> co.server = reader.nextStringOrNull()
                    "plural" -> co.plural = reader.nextStringOrNull()
                    "singular" -> co.singular = reader.nextStringOrNull()
                    "name" -> co.name = reader.nextStringOrNull()
                    "alias" -> co.alias = reader.nextStringOrNull()
                    "image" -> co.setImage(reader.nextStringOrNull())
                    "visibility_rule" -> co.jsVisibilityRule = reader.nextStringOrNull()
                    "access_script" -> co.accessScript = reader.nextStringOrNull()
                    "order" -> co.order = reader.nextIntOrDefault()
                    "system" -> co.isSystem = reader.nextBoolOrDefault()
                    "hashes" -> co.hashes = readHashes(reader)
                    "isReliable" -> co.isReliable = reader.nextBoolOrDefault()
                    "lastFullSyncTime" -> co.lastFullSyncTime = reader.nextLongOrDefault()
                    "resources" -> co.resources = resourcesReader.readCoMeta(reader)
                    "records" -> co.records = reader.nextArrayList { readCoRecord(it) }
                    else -> {
                        // skipValue consumes the whole value, including nested objects or arrays,
                        // so the next hasNext/nextName pair stays aligned on a property name.
                        reader.skipValue()
                        logger.toDebug("Skip unknown resource property $name")
                    }
                }
            }
            // endObject must follow the loop, or the caller's next read would land inside this
            // object.
            reader.endObject()
        }

        return co
    }
    /**
     * Collects each section hash into the builder and builds only after endObject, so a hashes
     * object is fully consumed even when some keys are absent; absent keys are simply never set on
     * the builder.
     */
    private fun readHashes(reader: JsonReader): CustomObject.ListHash? {
        var hashes: CustomObject.ListHash? = null

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
        } else {
            val builder = CustomObject.ListHashBuilder()
            reader.beginObject()
            while (reader.hasNext()) {
                when (val name = reader.nextName()) {
                    "object" -> builder.setHash(reader.nextStringOrNull())
                    "views" -> builder.setViewsHash(reader.nextStringOrNull())
                    "forms" -> builder.setFormsHash(reader.nextStringOrNull())
                    "fields" -> builder.setFieldsHash(reader.nextStringOrNull())
                    "ui_rules" -> builder.setUIRulesHash(reader.nextStringOrNull())
                    "permissions" -> builder.setPermissionsHash(reader.nextStringOrNull())
                    "layouts" -> builder.setLayoutsHash(reader.nextStringOrNull())
                    "actions" -> builder.setActionsHash(reader.nextStringOrNull())
                    "filters" -> builder.setFiltersHash(reader.nextStringOrNull())
                    "appearances" -> builder.setAppearancesHash(reader.nextStringOrNull())
                    else -> {
                        reader.skipValue()
                        logger.toDebug("Skip unknown resource property $name")
                    }
                }
            }
            reader.endObject()
            hashes = builder.build()
        }

        return hashes
    }

    /**
     * Only "attributes" is kept; a record whose attributes value is JSON null gets a null list
     * instead of an empty one.
     */
    private fun readCoRecord(reader: JsonReader): CustomObjectFull.CoRecord? {
        var record: CustomObjectFull.CoRecord? = null

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
        } else {
            record = CustomObjectFull.CoRecord()
            reader.beginObject()
            while (reader.hasNext()) {
                when (val name = reader.nextName()) {
                    "attributes" -> record.attributes = reader.nextArrayList { readFillParameter(it) }
                    else -> {
                        reader.skipValue()
                        logger.toDebug("Skip unknown resource property $name")
                    }
                }
            }
            reader.endObject()
        }

        return record
    }
    /**
     * Returns a pair even when keys are missing: {"alias":"x"} yields AliasValuePair("x", null),
     * and {} yields both as null.
     */
    private fun readFillParameter(reader: JsonReader): AliasValuePair? {
        var pair: AliasValuePair? = null

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
        } else {
            reader.beginObject()
            var alias: String? = null
            var value: String? = null
            while (reader.hasNext()) {
                when (val name = reader.nextName()) {
                    "alias" -> alias = reader.nextStringOrNull()
                    "value" -> value = reader.nextStringOrNull()
                    else -> {
                        reader.skipValue()
                        logger.toDebug("Skip unknown resource property $name")
                    }
                }
            }
            reader.endObject()
            pair = AliasValuePair(alias, value)
        }

        return pair
    }
    /**
     * Reads the same object shape as readCoMeta but keeps only id and resources, skipping all meta
     * keys and records. Resources are parsed by the record-oriented reader rather than the meta
     * one.
     */
    fun readCoRecords(reader: JsonReader): CustomObjectFull? {
        var co: CustomObjectFull? = null

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
        } else {
            co = CustomObjectFull()
            reader.beginObject()
            while (reader.hasNext()) {
                when (val name = reader.nextName()) {
                    "id" -> co.id = reader.nextIntOrDefault()
                    "resources" -> {
                        co.resources = resourcesReader.readCoRecords(reader)
                    }
                    else -> {
                        reader.skipValue()
                        logger.toDebug("Skip unknown resource property $name")
                    }
                }
            }
            reader.endObject()
        }

        return co
    }
}

private inline fun <reified T : Enum<T>> JsonReader.nextEnumOrNull(): T? {
    return nextOrNull {
        val name = it.nextString()
        if (!name.isNullOrEmpty()) {
            enumValues<T>().firstOrNull { enum ->
                val field: Field = T::class.java.getField(enum.name)
                (field.getAnnotation(SerializedName::class.java)?.value == name
                        || enum.name == name)
            }
        } else null
    }
}

internal inline fun JsonReader.nextStringOrNull(): String? =
        nextOrNull { it.nextString() }

/**
 * Consumes a JSON null and returns null; any other token goes to next, which must consume exactly
 * one value.
 */
internal inline fun <T> JsonReader.nextOrNull(next: (JsonReader) -> T?): T? {
    return if (peek() == JsonToken.NULL) {
        nextNull()
        null
    } else {
        next(this)
    }
}

/**
 * null becomes the default, so {"order": null} reads as 0 unless another default is passed.
 */
internal inline fun JsonReader.nextIntOrDefault(defaultValue: Int = 0): Int =
        nextOrNull { it.nextInt() } ?: defaultValue

internal inline fun JsonReader.nextBoolOrDefault(defaultValue: Boolean = false): Boolean =
        nextOrNull { it.nextBoolean() } ?: defaultValue

internal inline fun JsonReader.nextLongOrDefault(defaultValue: Long = 0L): Long =
        nextOrNull { it.nextLong() } ?: defaultValue

internal inline fun JsonReader.nextDoubleOrDefault(defaultValue: Double = 0.0): Double =
        nextOrNull { it.nextDouble() } ?: defaultValue

/**
 * Each element goes through nextJsonOrNull, so null elements and elements that fail conversion are
 * left out rather than stopping the list.
 */
internal inline fun <reified T> JsonReader.nextArrayList(): ArrayList<T>? =
        nextOrNull {
            val list = ArrayList<T>().apply {
                beginArray()
                while (hasNext()) {
                    nextJsonOrNull<T>()?.let { add(it) }
                }
                endArray()
            }
            list
        }

/**
 * A JSON null array gives null, [] gives an empty list, and [{...}, null] gives one element,
 * because null results from nextItem are never added.
 */
internal inline fun <T> JsonReader.nextArrayList(nextItem: (JsonReader) -> T?): ArrayList<T>? =
        nextOrNull {
            val list = ArrayList<T>().apply {
                beginArray()
                while (hasNext()) {
                    // this@nextArrayList is needed because inside apply, this refers to the list,
                    // not the reader.
                    nextItem(this@nextArrayList)?.let { add(it) }
                }
                endArray()
            }
            list
        }

/**
 * Converter errors are caught and logged, so a bad element returns null instead of ending the
 * whole parse.
 */
internal inline fun <reified T> JsonReader.nextJsonOrNull(): T? {
    return nextOrNull {
        var o: T? = null
        try {
            o = Converter.fromJSON(T::class.java, it)
        } catch (e: Exception) {
            val logger: Logger = LoggerFactory.getLogger(CustomObjectBackupReader::class.java)
            logger.toError("nextJsonOrNull error: ${e.message}")
        }
        o
    }
}
