package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.action.CustomActionHotButtonOptions
import com.lanberix.streamline.co_core.action.CustomActionIcon
import com.lanberix.streamline.co_core.action.CustomActionMCOptions
import com.lanberix.streamline.co_core.action.CustomActionOptions
import com.lanberix.streamline.co_core.action.CustomActionViewMode
import com.lanberix.streamline.co_core.action.CustomActionViewType
import com.lanberix.streamline.co_core.action.MCExec
import com.lanberix.streamline.co_core.form.ColumnField
import com.lanberix.streamline.co_core.form.DataVisualItem
import com.lanberix.streamline.co_core.form.EmbeddedView
import com.lanberix.streamline.co_core.form.EmbeddedViewType
import com.lanberix.streamline.co_core.form.ReferenceToListDefinition
import com.lanberix.streamline.co_core.form.VisualTree
import com.lanberix.streamline.domain.Logger

/**
 * Streaming readers for resource objects in a backup. Each method expects the reader to sit on one
 * value, consumes exactly that object or null, and leaves the reader on the next token. Unknown
 * keys are skipped and logged, and for a repeated key the last value wins.
 */
class COResourcesBackupReader {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    private fun readColumnField(reader: JsonReader): ColumnField? {
        if (reader.peek() == JsonToken.NULL) {
            // The null must be consumed so the reader moves past this value. The caller gets null
            // rather than an empty object.
            reader.nextNull()
            return null
        }
        // Keys absent from the object keep whatever the ColumnField constructor sets.
        val field = ColumnField()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "alias" -> field.alias = reader.nextStringOrNull()
                "display" -> field.display = reader.nextStringOrNull()
                "placeholder" -> field.placeholder = reader.nextStringOrNull()
                "rows" -> field.rows = reader.nextIntOrDefault()
                else -> {
                    // The value has to be skipped before the loop continues. Otherwise the next
                    // nextName call would find a value token instead of a name and throw.
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return field
    }

    private fun readEmbeddedView(reader: JsonReader): EmbeddedView? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // EmbeddedView is only constructed after the object closes, so the fields are collected in
        // locals first. Absent keys leave model, view, link and the page attributes null and type
        // UNKNOWN.
        var type: EmbeddedViewType = EmbeddedViewType.UNKNOWN
        var model: Int? = null
        var view: Int? = null
        var link: String? = null
        var pageAttributesToPass: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "type" -> {
                    var value: EmbeddedViewType? = null
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        val enumName: String = reader.nextString()
                        if (enumName.isNotEmpty()) {
                            // Match either the @SerializedName value or the constant name
                            val enumClass = EmbeddedViewType::class.java
                            // Matching is case-sensitive and the first constant whose annotation
                            // value or name equals the string wins. A string that matches neither
                            // leaves value null, so the result falls back to UNKNOWN instead of
                            // failing.
                            for (constant in enumClass.enumConstants) {
                                // getField works because each enum constant is a public static
                                // field named after the constant. Constants without
                                // @SerializedName can match only by name.
                                val serializedName = enumClass.getField(constant.name)
                                    .getAnnotation(SerializedName::class.java)?.value
                                if (serializedName == enumName || constant.name == enumName) {
                                    value = constant
                                    break
                                }
                            }
                        }
                    }
                    // A JSON null, an empty string and an unrecognised name all end as UNKNOWN,
                    // the same result as when "type" is absent.
                    type = value ?: EmbeddedViewType.UNKNOWN
                }
                "model" -> model = reader.nextIntOrDefault()
                "view" -> view = reader.nextIntOrDefault()
                "link" -> link = reader.nextStringOrNull()
                "page_attributes_to_pass" -> pageAttributesToPass = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return EmbeddedView(
            type,
            model,
            view,
            link,
            pageAttributesToPass
        )
    }

    private fun readRTLDefinition(reader: JsonReader): ReferenceToListDefinition? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val rtl = ReferenceToListDefinition()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "alias" -> rtl.alias = reader.nextStringOrNull()
                "column" -> rtl.column = reader.nextStringOrNull()
                "order" -> rtl.order = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return rtl
    }

    private fun readDataVisual(reader: JsonReader): DataVisualItem? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val dataVisual = DataVisualItem()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "model" -> dataVisual.model = reader.nextIntOrDefault()
                "tree" -> {
                    // A JSON null leaves tree null, while an empty array gives an empty list, so
                    // the two cases stay distinct.
                    var list: ArrayList<VisualTree>? = null
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        val items = ArrayList<VisualTree>()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Null entries are dropped from the list
                            val item = readVisualTree(reader)
                            if (item != null) {
                                items.add(item)
                            }
                        }
                        reader.endArray()
                        list = items
                    }
                    dataVisual.tree = list
                }
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return dataVisual
    }

    private fun readVisualTree(reader: JsonReader): VisualTree? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val tree = VisualTree()
        reader.beginObject()
        // "p" and "f" are the short keys for parent and field.
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "p" -> tree.parent = reader.nextIntOrDefault()
                "f" -> tree.field = reader.nextIntOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return tree
    }

    private fun readHotButtonOptions(reader: JsonReader): CustomActionHotButtonOptions? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val options = CustomActionHotButtonOptions()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "text_color" -> options.textColorHex = reader.nextStringOrNull()
                "icon" -> {
                    var value: CustomActionIcon? = null
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        val enumName: String = reader.nextString()
                        if (enumName.isNotEmpty()) {
                            // Match either the @SerializedName value or the constant name
                            val enumClass = CustomActionIcon::class.java
                            for (constant in enumClass.enumConstants) {
                                val serializedName = enumClass.getField(constant.name)
                                    .getAnnotation(SerializedName::class.java)?.value
                                if (serializedName == enumName || constant.name == enumName) {
                                    value = constant
                                    break
                                }
                            }
                        }
                    }
                    // A null, empty or unrecognised icon is stored as TAG rather than null, so
                    // options.icon is always set once "icon" appears.
                    options.icon = value ?: CustomActionIcon.TAG
                }
                "bold" -> options.bold = reader.nextBoolOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return options
    }

    private fun readActionViewMode(reader: JsonReader): CustomActionViewMode? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val viewMode = CustomActionViewMode()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "rtl" -> viewMode.rtl = reader.nextBoolOrDefault()
                "main_view" -> viewMode.mainView = reader.nextBoolOrDefault()
                "related_view" -> viewMode.relatedView = reader.nextBoolOrDefault()
                "embedded_view" -> viewMode.embeddedView = reader.nextBoolOrDefault()
                "attachment_view" -> viewMode.attachmentView = reader.nextBoolOrDefault()
                "reference_view" -> viewMode.referenceView = reader.nextBoolOrDefault()
                "global_reference_view" -> viewMode.globalReferenceView = reader.nextBoolOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return viewMode
    }

    private fun readActionViewType(reader: JsonReader): CustomActionViewType? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val viewType = CustomActionViewType()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "grid" -> viewType.grid = reader.nextBoolOrDefault()
                "map" -> viewType.map = reader.nextBoolOrDefault()
                "card" -> viewType.card = reader.nextBoolOrDefault()
                "calendar" -> viewType.calendar = reader.nextBoolOrDefault()
                "chart" -> viewType.chart = reader.nextBoolOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return viewType
    }

    private fun readActionOptions(reader: JsonReader): CustomActionOptions? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val options = CustomActionOptions()
        reader.beginObject()
        while (reader.hasNext()) {
            // For "mc" the nested reader consumes the whole value itself, a null included, so this
            // branch needs no skip.
            when (val name = reader.nextName()) {
                "mc" -> options.mc = readActionMCOptions(reader)
                "field_related" -> options.fieldRelated = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return options
    }

    private fun readActionMCOptions(reader: JsonReader): CustomActionMCOptions? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val options = CustomActionMCOptions()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "exec" -> {
                    var value: MCExec? = null
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        val enumName: String = reader.nextString()
                        if (enumName.isNotEmpty()) {
                            // Match either the @SerializedName value or the constant name
                            val enumClass = MCExec::class.java
                            for (constant in enumClass.enumConstants) {
                                val serializedName = enumClass.getField(constant.name)
                                    .getAnnotation(SerializedName::class.java)?.value
                                if (serializedName == enumName || constant.name == enumName) {
                                    value = constant
                                    break
                                }
                            }
                        }
                    }
                    // A null, empty or unrecognised exec value becomes OFF.
                    options.exec = value ?: MCExec.OFF
                }
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return options
    }
}
