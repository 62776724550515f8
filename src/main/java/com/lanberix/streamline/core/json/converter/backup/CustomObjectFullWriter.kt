/*
 * Streams a CustomObjectFull as one JSON object: first its scalar fields, then the hashes, then
 * the nested resources object from COResourcesWriter, and last the records array. Both writers
 * share the array and jsonOrNull extensions, which hand each non-null value to Converter.toJSON on
 * the same writer. The writer is flushed after the resources and again after the records.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.stream.JsonWriter
import com.lanberix.streamline.co_core.CustomObjectFull
import com.lanberix.streamline.utils.Converter

class CustomObjectFullWriter {

    /**
     * Created on the first write call and reused by later calls on this instance.
     */
    private val resourcesWriter: COResourcesWriter by lazy {
        COResourcesWriter()
    }

    fun write(obj: CustomObjectFull, writer: JsonWriter) {
        writer.beginObject()

        writer.name("id")
        writer.value(obj.id)

        writer.name("server")
        writer.value(obj.server)

        writer.name("plural")
        writer.value(obj.plural)

        writer.name("singular")
        writer.value(obj.singular)

        writer.name("name")
        writer.value(obj.name)

        writer.name("alias")
        writer.value(obj.alias)

        writer.name("image")
        writer.value(obj.iconURL)

        writer.name("visibility_rule")
        writer.value(obj.jsVisibilityRule)

        writer.name("access_script")
        writer.value(obj.accessScript)

        writer.name("order")
        writer.value(obj.order)

        writer.name("system")
        writer.value(obj.isSystem)

        // hashes
        writer.name("hashes").jsonOrNull(obj.hashes)

        // resources
        writer.name("resources")
        resourcesWriter.write(obj.resources, writer)

        // Pushes the buffered resources output to the underlying stream before the records are
        // written.
        writer.flush()

        // records
        writer.name("records").array(obj.records?.toTypedArray())
        writer.flush()

        writer.endObject()
    }

}

/** Writes the items as a JSON array, or a JSON null when there are none. */
internal fun <T> JsonWriter.array(items: Array<T>?): JsonWriter {
    if (items == null) return nullValue()

    beginArray()
    for (item in items) {
        jsonOrNull(item)
    }
    endArray()
    return this
}

/**
 * A null value becomes JSON null; any other value is converted by Converter.toJSON.
 */
internal fun JsonWriter.jsonOrNull(obj: Any?): JsonWriter {
    if (obj == null) return nullValue()
    Converter.toJSON(this, obj, true, true)
    return this
}
