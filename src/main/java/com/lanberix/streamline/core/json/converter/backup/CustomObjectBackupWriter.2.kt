package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonWriter
import com.lanberix.streamline.utils.Converter

/**
 * A null iterator is written as JSON null, not as an empty array. Iterating consumes the iterator,
 * so it cannot be written twice.
 */
private fun <T> JsonWriter.iterator(items: Iterator<T>?): JsonWriter {
    if (items == null)
        return nullValue()
    beginArray()
    for (item in items)
        jsonOrNull(item)
    endArray()
    return this
}

private fun <T> JsonWriter.iterator(
    items: Iterator<T>?,
    writeItem: JsonWriter.(item: T) -> Unit
): JsonWriter {
    if (items == null)
        return nullValue()
    beginArray()
    for (item in items)
        writeItem(item)
    endArray()
    return this
}

private fun <T> JsonWriter.iterable(items: Iterable<T>?): JsonWriter {
    if (items == null)
        return nullValue()
    beginArray()
    for (item in items)
        jsonOrNull(item)
    endArray()
    return this
}

private fun <T> JsonWriter.iterable(
    items: Iterable<T>?,
    writeItem: JsonWriter.(item: T) -> Unit
): JsonWriter {
    if (items == null)
        return nullValue()
    beginArray()
    for (item in items)
        writeItem(item)
    endArray()
    return this
}

/**
 * Simply 'writes' the name of the enum
 */
internal fun JsonWriter.writeEnumName(e: Enum<*>?): JsonWriter {
    return if (e == null)
        nullValue()
    else
        value(e.name)
}

internal fun JsonWriter.writeEnumWithSerializedName(e: Enum<*>?): JsonWriter {
    return if (e == null)
        nullValue()
    else {
        val serializedName = e::class.java.getField(e.name).getAnnotation(SerializedName::class.java)
        val valueToWrite = serializedName?.value ?: e.name
        value(valueToWrite)
    }
}

/**
 * Writes a non-null value into this same writer through Converter.toJSON and returns the writer so
 * calls can chain.
 */
internal fun JsonWriter.jsonOrNull(obj: Any?): JsonWriter {
    return if (obj == null)
        nullValue()
    else {
        Converter.toJSON(this, obj, true, true)
        this
    }
}
