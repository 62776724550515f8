package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.CustomFlexibleItem
import com.lanberix.streamline.co_core.CustomRelatedItem
import com.lanberix.streamline.co_core.CustomUIRule
import com.lanberix.streamline.co_core.ReferenceToListFormItem
import com.lanberix.streamline.co_core.ext.UIEvent
import com.lanberix.streamline.co_core.form.CustomForm
import com.lanberix.streamline.co_core.form.CustomFormColumn
import com.lanberix.streamline.co_core.form.CustomFormTab
import com.lanberix.streamline.co_core.form.FieldStyle
import com.lanberix.streamline.co_core.form.FormAppearance
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.utils.Converter

/**
 * Reads UI rules, forms, tabs, columns, appearance and field styles
 * of custom object resources from backup JSON.
 */
class COResourcesBackupReader {
    private val logger: Logger = LoggerFactory.getLogger(COResourcesBackupReader::class.java)

    /**
     * Reads one UI rule object, or consumes a JSON null and returns null so the caller's array or
     * object position stays aligned.
     */
    private fun JsonReader.readUIRule(): CustomUIRule? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val rule = CustomUIRule()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "id" -> rule.id = nextIntOrDefault()

                "event" -> rule.action = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val value: String = nextString()
                    // An empty event string is treated like a JSON null and leaves the action
                    // unset. A non-empty value that matches no constant also yields null, because
                    // firstOrNull finds nothing.
                    if (value.isEmpty()) {
                        null
                    } else {
                        // A constant matches by its @SerializedName value or by its own name
                        UIEvent::class.java.enumConstants.firstOrNull { event ->
                            val serializedName = UIEvent::class.java.getField(event.name)
                                .getAnnotation(SerializedName::class.java)?.value
                            // For example, a constant whose @SerializedName value differs from its
                            // Kotlin name is found by either spelling. If both spellings could
                            // match different constants, the first in declaration order wins.
                            serializedName == value || event.name == value
                        }
                    }
                }

                "script" -> rule.script = nextStringOrNull()

                "name" -> rule.name = nextStringOrNull()

                "order" -> rule.order = nextIntOrDefault()

                else -> {
                    // Unknown keys must still be consumed, or the next nextName() would land on a
                    // value and throw. The key is only logged at debug level, so newer backup
                    // fields are ignored without failing the read.
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        // Closes the object opened above. The loop only exits once hasNext() is false, so the
        // reader is at the closing brace.
        endObject()
        return rule
    }

    /**
     * Builds a form from its backup object. Array properties that arrive as JSON null stay null
     * here rather than becoming empty lists.
     */
    private fun JsonReader.readForm(): CustomForm? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val form = CustomForm()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "id" -> form.id = nextIntOrDefault()

                "name" -> form.name = nextStringOrNull()

                "hash" -> form.hash = nextStringOrNull()

                "condition" -> form.condition = nextStringOrNull()

                "read_only" -> form.readOnly = nextBoolOrDefault()

                "order" -> form.order = nextIntOrDefault()

                "show_progress" -> form.showProgress = nextBoolOrDefault()

                "fields" -> form.fields = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    // Entries that read as null are dropped, so the list can be shorter than the
                    // JSON array.
                    val list = ArrayList<CFBase>()
                    beginArray()
                    while (hasNext()) {
                        val item = readBaseField()
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "flexible" -> form.flexibleList = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<CustomFlexibleItem>()
                    beginArray()
                    while (hasNext()) {
                        val item: CustomFlexibleItem? = if (peek() == JsonToken.NULL) {
                            nextNull()
                            null
                        } else {
                            // A single unreadable entry is logged and dropped instead of aborting
                            // the whole form; the remaining entries keep being read.
                            try {
                                Converter.fromJSON(CustomFlexibleItem::class.java, this)
                            } catch (e: Exception) {
                                // The error is logged under CustomObjectBackupReader's logger
                                // rather than this class's. Messages from this reader appear under
                                // that name.
                                LoggerFactory.getLogger(CustomObjectBackupReader::class.java)
                                    .toError("nextJsonOrNull error: " + e.message)
                                null
                            }
                        }
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "related" -> form.relatedList = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<CustomRelatedItem>()
                    beginArray()
                    while (hasNext()) {
                        val item: CustomRelatedItem? = if (peek() == JsonToken.NULL) {
                            nextNull()
                            null
                        } else {
                            try {
                                Converter.fromJSON(CustomRelatedItem::class.java, this)
                            } catch (e: Exception) {
                                LoggerFactory.getLogger(CustomObjectBackupReader::class.java)
                                    .toError("nextJsonOrNull error: " + e.message)
                                null
                            }
                        }
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "reference_to_list" -> form.referenceToList = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<ReferenceToListFormItem>()
                    beginArray()
                    while (hasNext()) {
                        val item: ReferenceToListFormItem? = if (peek() == JsonToken.NULL) {
                            nextNull()
                            null
                        } else {
                            try {
                                Converter.fromJSON(ReferenceToListFormItem::class.java, this)
                            } catch (e: Exception) {
                                LoggerFactory.getLogger(CustomObjectBackupReader::class.java)
                                    .toError("nextJsonOrNull error: " + e.message)
                                null
                            }
                        }
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "visualization" -> form.tabs = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    // The backup key "visualization" holds the form's tabs.
                    val list = ArrayList<CustomFormTab>()
                    beginArray()
                    while (hasNext()) {
                        val item = readFormTab()
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "data_visual" -> form.dataVisual = readDataVisual()

                else -> {
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return form
    }

    /**
     * Reads one tab. Only "title" and "columns" are kept; every other key is skipped.
     */
    private fun JsonReader.readFormTab(): CustomFormTab? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val tab = CustomFormTab()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "title" -> tab.title = nextStringOrNull()

                "columns" -> tab.columns = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<CustomFormColumn>()
                    beginArray()
                    while (hasNext()) {
                        val item = readFormColumn()
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                else -> {
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return tab
    }

    /**
     * Reads one column. A column can contain nested columns under "columns", and this function
     * calls itself for them, so nesting depth follows the input.
     */
    private fun JsonReader.readFormColumn(): CustomFormColumn? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val column = CustomFormColumn()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "title" -> column.title = nextStringOrNull()

                "show_labels" -> column.showLabels = nextBoolOrDefault()

                "visible" -> column.visible = nextBoolOrDefault()

                "fields" -> {
                    val fields = if (peek() == JsonToken.NULL) {
                        nextNull()
                        null
                    } else {
                        val list = ArrayList<ColumnField>()
                        beginArray()
                        while (hasNext()) {
                            val item = readColumnField()
                            if (item != null) {
                                list.add(item)
                            }
                        }
                        endArray()
                        list
                    }
                    // Unlike the other list properties, a null or absent-valued "fields" becomes
                    // an empty list, so column.fields is never set to null by this reader.
                    column.fields = fields ?: ArrayList()
                }

                "embedded_view" -> column.embeddedView = readEmbeddedView()

                "rtl_def" -> column.referenceToListDefinitions = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    // The backup key "rtl_def" holds the reference-to-list definitions. Null
                    // entries are dropped like in the other lists.
                    val list = ArrayList<ReferenceToListDefinition>()
                    beginArray()
                    while (hasNext()) {
                        val item = readRTLDefinition()
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "columns" -> column.subcolumns = if (peek() == JsonToken.NULL) {
                    nextNull()
                    null
                } else {
                    val list = ArrayList<CustomFormColumn>()
                    beginArray()
                    while (hasNext()) {
                        // Recursive read of a sub-column. Each level consumes its own object, so
                        // the outer loop resumes at the next sibling.
                        val item = readFormColumn()
                        if (item != null) {
                            list.add(item)
                        }
                    }
                    endArray()
                    list
                }

                "appearance" -> column.formAppearance = readFormAppearance()

                else -> {
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return column
    }

    /**
     * Reads the appearance object. Keys here are camelCase ("specifiedFieldStyle") rather than the
     * snake_case used by forms and columns, and they are matched exactly.
     */
    private fun JsonReader.readFormAppearance(): FormAppearance? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val appearance = FormAppearance()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "specifiedFieldStyle" -> {
                    appearance.specifiedFieldStyle = readFieldStyle()
                }

                else -> {
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return appearance
    }

    /**
     * Reads a field style. The three values are kept as raw strings; no colour or alignment value
     * is parsed or checked here.
     */
    private fun JsonReader.readFieldStyle(): FieldStyle? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val fieldStyle = FieldStyle()
        beginObject()
        while (hasNext()) {
            when (val name = nextName()) {
                "bgColor" -> {
                    fieldStyle.bgColor = nextStringOrNull()
                }

                "color" -> {
                    fieldStyle.color = nextStringOrNull()
                }

                "align" -> {
                    fieldStyle.align = nextStringOrNull()
                }

                else -> {
                    // Skipped keys leave the matching style property at whatever FieldStyle()
                    // initialises it to.
                    skipValue()
                    logger.toDebug("Skip unknown resource property $name")

                }
            }
        }
        endObject()
        return fieldStyle
    }
}
