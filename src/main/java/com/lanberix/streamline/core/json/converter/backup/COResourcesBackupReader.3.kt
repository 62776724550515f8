package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.action.CustomActionIcon
import com.lanberix.streamline.co_core.action.CustomActionType
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.co_core.ext.SearchOnMap
import com.lanberix.streamline.co_core.field.CFArrayItem
import com.lanberix.streamline.co_core.field.CFArrayItemInteger
import com.lanberix.streamline.co_core.field.CFArrayItemString
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem
import com.lanberix.streamline.domain.Logger

class COResourcesBackupReader {

    private val logger: Logger = LoggerFactory.getLogger(COResourcesBackupReader::class.java)

    private fun readArrayItem(reader: JsonReader): CFArrayItem? {
        var item: CFArrayItem? = null
        var body: ArrayList<CFArrayItem>? = null
        var name: String? = null
        var valueStr: String? = null
        var valueInt: Int? = null

        // Array item can be NULL
        if (reader.peek() == JsonToken.NULL) {
            // The null token must be consumed so the reader moves on to the next array element or
            // property.
            reader.nextNull()
            return item
        }
        // beginObject throws if the next token is neither null nor an object, for example a bare
        // string element.
        reader.beginObject()

        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                "value" -> {
                    when (reader.peek()) {
                        JsonToken.STRING -> valueStr = reader.nextStringOrNull()
                        JsonToken.NUMBER -> valueInt = reader.nextIntOrDefault()
                        // Null and unsupported value tokens are consumed without setting either
                        // value, so such an entry ends up with no item.
                        JsonToken.NULL -> reader.nextNull()
                        else -> reader.skipValue()
                    }
                }
                "name" -> name = reader.nextStringOrNull()
                "body" -> {
                    // A JSON null body stays null, while an empty array gives an empty list, so
                    // the two cases stay distinct.
                    if (reader.peek() == JsonToken.NULL) {
                        body = null
                        reader.nextNull()
                    } else {
                        body = ArrayList()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Null or valueless children are left out, so body can be shorter than
                            // the JSON array, or empty but non-null.
                            val subItem = readArrayItem(reader)
                            if (subItem != null) {
                                body.add(subItem)
                            }
                        }
                        reader.endArray()
                    }
                }
                else -> {
                    // skipValue consumes the whole value, including nested objects or arrays,
                    // keeping the stream aligned for the next name.
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property " + key)
                }
            }
        }
        reader.endObject()

        // Return item
        if (valueStr != null) {
            item = CFArrayItemString(valueStr, name).apply {
                this.body = body
            }
        } else if (valueInt != null) {
            item = CFArrayItemInteger(valueInt, name).apply {
                this.body = body
            }
        }
        return item
    }

    private fun readGlobalRefItem(reader: JsonReader): CFGlobalReferenceItem? {

        var coId = 0
        var viewId = 0
        var displayFormat: String? = null
        var filter: String? = null
        // If the global reference is NULL
        if (reader.peek() == JsonToken.NULL) {
            // Consume JSON
            reader.nextNull()
            // Skip
            return null
        }
        reader.beginObject()
        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                "co_id" -> coId = reader.nextIntOrDefault()
                "view_id" -> viewId = reader.nextIntOrDefault()
                "display_format" -> displayFormat = reader.nextStringOrNull()
                "filter" -> filter = reader.nextStringOrNull()
                else -> {
                    // Unknown keys must still be consumed, or the next nextName call would land on
                    // a value.
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property " + key)
                }
            }
        }
        reader.endObject()
        // co_id and view_id stay 0 when missing, so a non-null object always yields a reference.
        return CFGlobalReferenceItem(coId, viewId).apply {
            this.filter = filter
            this.displayFormat = displayFormat
        }
    }

    private fun readView(reader: JsonReader): CustomView? {
        // If the view is NULL
        if (reader.peek() == JsonToken.NULL) {
            // Consume JSON
            reader.nextNull()
            // Skip
            return null
        }

        var view = CustomView()
        // Initialize child views
        view.childViews = ArrayList(0)

        reader.beginObject()
        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                "id" -> view.id = reader.nextIntOrDefault()
                "name" -> view.name = reader.nextStringOrNull()
                "alias" -> view.alias = reader.nextStringOrNull()
                "type" -> view.type = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    // Match the enum constant by its serialized name or by its own name
                    val typeName = reader.nextString()
                    // An empty string maps to null. So does any string that matches neither a
                    // constant's SerializedName value nor its constant name, so unknown types
                    // never raise an exception here.
                    if (typeName.isEmpty()) null else CustomViewType::class.java.enumConstants.firstOrNull { constant ->
                        CustomViewType::class.java.getField(constant.name)
                            .getAnnotation(SerializedName::class.java)?.value == typeName || constant.name == typeName
                    }
                }
                "order" -> view.order = reader.nextIntOrDefault()
                "isShowActionsOnGrid" -> view.isShowActionsOnGrid = reader.nextBoolOrDefault()
                "layout" -> view.layout = readLayout(reader)
                "filter" -> view.filter = readFilter(reader)
                "visibilityRule" -> view.visibilityRule = reader.nextStringOrNull()
                "isVisible" -> view.isVisible = reader.nextBoolOrDefault()
                "conditionScript" -> view.conditionScript = reader.nextStringOrNull()
                "searchOnMap" -> view.searchOnMap = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    // Match the enum constant by its serialized name or by its own name
                    val searchName = reader.nextString()
                    // Same matching rule as for the view type: empty or unrecognised names become
                    // null.
                    if (searchName.isEmpty()) null else SearchOnMap::class.java.enumConstants.firstOrNull { constant ->
                        SearchOnMap::class.java.getField(constant.name)
                            .getAnnotation(SerializedName::class.java)?.value == searchName || constant.name == searchName
                    }
                }
                "showQuickLegend" -> view.showQuickLegend = reader.nextBoolOrDefault()
                "appearance" -> view.appearance = reader.nextIntOrDefault()
                "editable" -> view.editable = reader.nextBoolOrDefault()
                "cellEditCondition" -> view.cellEditCondition = reader.nextStringOrNull()
                "canOpenForm" -> view.canOpenForm = reader.nextBoolOrDefault()
                "displayEditIcon" -> view.displayEditIcon = reader.nextBoolOrDefault()
                "reportAlias" -> view.reportAlias = reader.nextStringOrNull()
                else -> {
                    // Unknown keys are skipped so newer backups with extra properties still read.
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property " + key)
                }
            }
        }
        reader.endObject()

        return view
    }

    private fun readAction(reader: JsonReader): CustomAction? {
        // If the action is NULL
        if (reader.peek() == JsonToken.NULL) {
            // Consume JSON
            reader.nextNull()
            // Skip this action
            return null
        }

        var action = CustomAction()

        reader.beginObject()
        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                "id" -> action.id = reader.nextIntOrDefault()
                "name" -> action.name = reader.nextStringOrNull()
                "alias" -> action.alias = reader.nextStringOrNull()
                "client_hot_button" -> action.isHotButton = reader.nextBoolOrDefault()
                "hot_button_options" -> action.hotButtonOptions = readHotButtonOptions(reader)
                "order" -> action.order = reader.nextIntOrDefault()
                "script" -> action.script = reader.nextStringOrNull()
                "condition" -> action.condition = reader.nextStringOrNull()
                "type" -> action.type = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    // Match the enum constant by its serialized name or by its own name
                    val typeName = reader.nextString()
                    // Same matching rule as for the view type: empty or unrecognised names become
                    // null.
                    if (typeName.isEmpty()) null else CustomActionType::class.java.enumConstants.firstOrNull { constant ->
                        CustomActionType::class.java.getField(constant.name)
                            .getAnnotation(SerializedName::class.java)?.value == typeName || constant.name == typeName
                    }
                }
                "icon" -> action.icon = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    // Match the enum constant by its serialized name or by its own name
                    val iconName = reader.nextString()
                    // Same matching rule as for the view type: empty or unrecognised names become
                    // null.
                    if (iconName.isEmpty()) null else CustomActionIcon::class.java.enumConstants.firstOrNull { constant ->
                        CustomActionIcon::class.java.getField(constant.name)
                            .getAnnotation(SerializedName::class.java)?.value == iconName || constant.name == iconName
                    }
                }
                "client_only" -> action.clientOnly = reader.nextBoolOrDefault()
                "mobile_client_script" -> action.mobileClientScript = reader.nextStringOrNull()
                "portal_script" -> action.portalScript = reader.nextStringOrNull()
                "response_script" -> action.responseScript = reader.nextStringOrNull()
                "view_mode" -> action.viewMode = readActionViewMode(reader)
                "view_type" -> action.viewType = readActionViewType(reader)
                "field_ids" -> {
                    var fieldIds: ArrayList<Int>? = null
                    // JSON null leaves fieldIds null, while [] gives an empty list, so "absent"
                    // and "none" can be told apart.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                    } else {
                        fieldIds = ArrayList()
                        reader.beginArray()
                        while (reader.hasNext()) {
                            fieldIds.add(reader.nextIntOrDefault())
                        }
                        reader.endArray()
                    }
                    action.fieldIds = fieldIds
                }
                "options" -> {
                    action.options = readActionOptions(reader)
                }
                else -> {
                    // Unknown keys are skipped so newer backups with extra properties still read.
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property " + key)
                }
            }
        }
        reader.endObject()

        return action
    }

}
