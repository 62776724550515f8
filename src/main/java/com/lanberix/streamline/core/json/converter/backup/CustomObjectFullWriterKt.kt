@file:JvmName("CustomObjectFullWriterKt")

package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.stream.JsonWriter
import com.lanberix.streamline.utils.Converter

/** Writes the items as a JSON array, or a JSON null when there are none. */
internal fun <T> JsonWriter.array(items: Array<T>?): JsonWriter {
    // Only null gives JSON null. An empty array still gives [].
    if (items == null) return nullValue()

    beginArray()
    for (item in items) {
        // Null items are written as JSON null, so positions are kept.
        jsonOrNull(item)
    }
    endArray()
    return this
}

internal fun JsonWriter.jsonOrNull(obj: Any?): JsonWriter {
    if (obj == null) return nullValue()
    Converter.toJSON(this, obj, true, true)
    return this
}
