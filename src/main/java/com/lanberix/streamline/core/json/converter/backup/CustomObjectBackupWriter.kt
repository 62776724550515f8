/*
 * Streams a custom object's backup as JSON through Gson's JsonWriter. writeCoMeta writes the
 * object's metadata, its hash set, the resources from COResourcesBackupWriter and then a records
 * array pulled record by record from the instance provider. writeCoRecords writes the id plus a
 * resources object holding the view headers and journal messages, each streamed from a provider
 * iterator that is closed when writing ends. Null inputs at any level become JSON null, not
 * omitted keys. Most writers wrap their body in runCatching followed by getOrThrow, so any
 * exception still reaches the caller; only record iteration logs and recovers.
 */
package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.stream.JsonWriter
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.CustomFieldProvider
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomViewGroup
import com.lanberix.streamline.co_core.CustomViewHeader
import com.lanberix.streamline.co_core.ext.JournalMessage
import com.lanberix.streamline.core.model.User
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.RecordParts
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import com.google.gson.annotations.SerializedName
import com.lanberix.streamline.utils.Converter

class CustomObjectBackupWriter(private val host: String) {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Built on first use by writeCoMeta and given the same host, so writeCoRecords alone never
     * creates it.
     */
    private val resourcesWriter: COResourcesBackupWriter by lazy {
        COResourcesBackupWriter(host)
    }

    // Providers are looked up from the injector on every access
    private val instanceProvider: CustomInstanceProvider by object : ReadOnlyProperty<Any?, CustomInstanceProvider> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): CustomInstanceProvider =
            DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
    }
    private val fieldProvider: CustomFieldProvider by object : ReadOnlyProperty<Any?, CustomFieldProvider> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): CustomFieldProvider =
            DependencyInjector.getInstance(CustomFieldProviderImpl::class.java)
    }

    /**
     * Keys are written in a fixed order, with resources before records. Callers must pass a writer
     * positioned where a value is expected, because the method opens and closes its own object.
     */
    fun writeCoMeta(
        customObject: CustomObject,
        writer: JsonWriter
    ) {
        writer.runCatching {
            beginObject()
            name("id").value(customObject.id)
            name("server").value(customObject.server)
            name("plural").value(customObject.plural)
            name("singular").value(customObject.singular)
            name("name").value(customObject.name)
            name("alias").value(customObject.alias)
            name("image").value(customObject.iconURL)
            name("visibility_rule").value(customObject.jsVisibilityRule)
            name("access_script").value(customObject.accessScript)
            name("order").value(customObject.order)
            name("system").value(customObject.isSystem)
            name("hashes").writeHashes(customObject.hashes)
            name("isReliable").value(customObject.isReliable)
            name("lastFullSyncTime").value(customObject.lastFullSyncTime)
            // JsonWriter.name returns the same writer, so the resources writer receives the writer
            // that is waiting for the resources value.
            name("resources").run {
                resourcesWriter.writeCoMeta(
                    customObject = customObject,
                    writer = this
                )
            }
            // Sends the metadata buffered so far to the underlying stream before a possibly long
            // record scan begins.
            flush()
            writeCustomInstances(writer, customObject.id)
            endObject()
        }.getOrThrow()
    }

    /**
     * A null hash set becomes "hashes": null. The return inside runCatching leaves the whole
     * function, because runCatching is inline.
     */
    private fun JsonWriter.writeHashes(listHash: CustomObject.ListHash?): JsonWriter =
        runCatching {
            if (listHash == null) return nullValue()

            beginObject()
            name("object").value(listHash.co)
            name("views").value(listHash.views)
            name("forms").value(listHash.forms)
            name("fields").value(listHash.fields)
            name("ui_rules").value(listHash.uiRules)
            name("permissions").value(listHash.permissions)
            name("layouts").value(listHash.layouts)
            name("actions").value(listHash.actions)
            name("filters").value(listHash.filters)
            name("appearances").value(listHash.appearances)
            endObject()
            this
        }.getOrThrow()

    /**
     * Writes a "records" key whose value is either null or an array with one entry per iterator
     * element. Each entry holds only the record's attributes, not its other fields.
     */
    private fun writeCustomInstances(writer: JsonWriter, coId: Int): JsonWriter =
        writer.runCatching {
            name("records")
            var arrayOpened = false
            try {
                // A null iterator means there are no records to list, so the key is written as
                // null rather than as an empty array.
                val iterator = instanceProvider.getAllInstancesIterator(host, coId, RecordParts.DYNAMICS)
                if (iterator == null) nullValue() else {
                    writer.beginArray()
                    arrayOpened = true
                    while (iterator.hasNext()) {
                        val record = iterator.next()
                        // A null record becomes a null array element, so the array keeps one slot
                        // per iterator element.
                        if (record != null) {
                            writer.beginObject()

                            writer.name("attributes").run {
                                // Null fillParameters gives "attributes": null, while an empty
                                // list gives [], so the two cases stay distinct in the backup.
                                if (record.fillParameters == null) nullValue() else {
                                    beginArray()
                                    record.fillParameters!!.forEach {
                                        writeRecordAttribute(writer, it)
                                    }
                                    endArray()
                                }
                            }

                            writer.endObject()
                        } else {
                            writer.nullValue()
                        }
                    }
                    writer.endArray()
                }
            } catch (e: Exception) {
                // Record failures are logged instead of stopping the backup: before the records
                // array opens, null is written; after, the array is closed with the records so far.
                logger.toError(e.message)
                if (arrayOpened) writer.endArray() else nullValue()
            }
            this
        }.getOrThrow()

    /**
     * Each attribute becomes {"alias": ..., "value": ...}, and a null parameter becomes a null
     * element in the attributes array.
     */
    private fun writeRecordAttribute(writer: JsonWriter, cfParam: CustomFillParameter?): JsonWriter =
        writer.runCatching {
            if (cfParam == null) return nullValue()
            beginObject()

            name("alias").value(cfParam.alias)
            name("value").value(cfParam.value)

            endObject()

            this
        }.getOrThrow()


    /**
     * Unlike writeCoMeta, this method has no runCatching wrapper, so failures here propagate
     * without being logged. The output shape is {"id": n, "resources": {"instance_views": ...,
     * "journal": ...}}.
     */
    fun writeCoRecords(
        customObject: CustomObject,
        writer: JsonWriter
    ) {
        writer.beginObject()
        writer.name("id").value(customObject.id)
        writer.name("resources").run {
            beginObject()
            // View headers are written before journals, so instance_views always precedes journal
            // inside resources.
            writeViewHeaders(this, customObject.id)
            writeJournals(this, customObject.id)
            endObject()
        }
        writer.endObject()
    }

    private fun writeViewHeaders(writer: JsonWriter, coId: Int) {
        // The provider may return null. Kotlin's use accepts a null receiver and then closes
        // nothing.
        val iterator = instanceProvider.getAllViewHeadersIterator(host, coId)
        // use closes the iterator even when writing a header throws, so the underlying source is
        // released on failure as well.
        iterator.use { headersIterator ->
            writer.name("instance_views").run {
                // A null iterator writes "instance_views": null, while an iterator with no items
                // writes an empty array.
                if (headersIterator == null) nullValue() else {
                    beginArray()

                    headersIterator.forEach { headerIterable ->
                        writeViewHeader(this, headerIterable)
                    }

                    endArray()
                }
            }
        }
    }

    /**
     * Writes id, count, both timestamps and the nested groups, with groups as null or as an array
     * of writeViewGroup results.
     */
    private fun writeViewHeader(writer: JsonWriter, customViewHeader: CustomViewHeader?): JsonWriter =
        writer.runCatching {
            if (customViewHeader == null) return nullValue()
            beginObject()

            name("id").value(customViewHeader.id)
            name("count").value(customViewHeader.count)
            name("time").value(customViewHeader.lastUpdateTime)
            name("last_sync").value(customViewHeader.lastSyncTime)
            name("groups").run {
                if (customViewHeader.groups == null) nullValue() else {
                    beginArray()
                    customViewHeader.groups!!.forEach {
                        // writer and this are the same JsonWriter here, because name() returns its
                        // receiver.
                        writeViewGroup(writer, it)
                    }
                    endArray()
                }
            }

            endObject()

            this
        }.getOrThrow()


    /**
     * Each group lists its records as {"id", "time"} pairs. Null groups and null record entries
     * become null elements.
     */
    private fun writeViewGroup(writer: JsonWriter, customViewGroup: CustomViewGroup?): JsonWriter =
        writer.runCatching {
            if (customViewGroup == null) {
                return nullValue()
            }
            beginObject()

            // The id goes through jsonOrNull instead of value(), unlike the other fields.
            name("id").run {
                jsonOrNull(customViewGroup.id)
            }
            name("name").value(customViewGroup.name)
            name("count").value(customViewGroup.count)
            name("records").run {
                if (customViewGroup.instances == null) nullValue() else {
                    beginArray()
                    customViewGroup.instances!!.forEach {
                        if (it == null) nullValue() else {
                            beginObject()
                            name("id").value(it.ciID)
                            name("time").value(it.time)
                            endObject()
                        }
                    }
                    endArray()
                }
            }

            endObject()
            this
        }.getOrThrow()

    /**
     * Mirrors writeViewHeaders: the journal iterator is closed by use, and a null iterator becomes
     * "journal": null.
     */
    private fun writeJournals(writer: JsonWriter, coId: Int) {
        val iterator = fieldProvider.getAllJournalsIterator(host, coId)
        iterator.use { customJournalIterator ->
            writer.name("journal").run {
                if (customJournalIterator == null) nullValue() else {
                    beginArray()
                    customJournalIterator.forEach { journalMessage ->
                        writeJournalMessage(this, journalMessage)
                    }
                    endArray()
                }
            }
        }
    }

    /**
     * The date goes through jsonOrNull, and the author is written as a nested user object or null.
     */
    private fun writeJournalMessage(writer: JsonWriter, journalMessage: JournalMessage?): JsonWriter =
        writer.runCatching {
            if (journalMessage == null) return nullValue()
            beginObject()
            name("server").value(journalMessage.server)
            name("text").value(journalMessage.text)
            name("date").run {
                jsonOrNull(journalMessage.date)
            }
            name("user").run {
                writeJournalUser(this, journalMessage.user)
            }
            endObject()
            this
        }.getOrThrow()

    /**
     * Only id, name and surname of the user are written.
     */
    private fun writeJournalUser(writer: JsonWriter, journalUser: User?): JsonWriter =
        writer.runCatching {
            if (journalUser == null) return nullValue()
            beginObject()
            name("id").value(journalUser.id)
            name("name").value(journalUser.name)
            name("surname").value(journalUser.surname)
            endObject()
            this
        }.getOrThrow()
}

/**
 * Writes null for a null iterator, otherwise an array with each item passed to jsonOrNull. The
 * iterator is consumed in the process.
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

/**
 * Same as the overload above, except the caller's writeItem lambda decides how each item is
 * written, with the writer as its receiver.
 */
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

/**
 * Same as the iterator overload but takes an Iterable, so a null collection gives null and an
 * empty one gives [].
 */
private fun <T> JsonWriter.iterable(items: Iterable<T>?): JsonWriter {
    if (items == null)
        return nullValue()
    beginArray()
    for (item in items)
        jsonOrNull(item)
    endArray()
    return this
}

/**
 * Iterable counterpart of the lambda-based iterator overload: the null check and the array
 * brackets are handled here, and item layout is left to writeItem.
 */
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
        // When the annotation is missing, the constant's own name is used, which matches
        // writeEnumName.
        val valueToWrite = serializedName?.value ?: e.name
        value(valueToWrite)
    }
}
