package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.CustomPermission
import com.lanberix.streamline.co_core.ext.Align
import com.lanberix.streamline.co_core.ext.FontSize
import com.lanberix.streamline.co_core.ext.LayoutCell
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType
import com.lanberix.streamline.co_core.ext.LayoutSortOrder
import com.lanberix.streamline.co_core.ext.PermissionAction
import com.lanberix.streamline.co_core.ext.Position
import com.lanberix.streamline.co_core.ext.SortCondition
import com.lanberix.streamline.co_core.ext.Style
import com.lanberix.streamline.co_core.field.CFBase
import com.lanberix.streamline.co_core.field.CFUnknown
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.Logger
import java.lang.reflect.Field

// Readers that turn backup JSON into layout, cell, style, position, sort,
// field, permission and filter objects.
class COResourcesBackupReader {

    private val logger: Logger = LoggerFactory.getLogger(COResourcesBackupReader::class.java)

    // ==========================================
    // レイアウト・フィルター・権限群
    // ==========================================

    private fun readLayout(reader: JsonReader): CustomLayout? {
        // A JSON null is consumed with nextNull so the reader moves past it. Every reader here
        // starts with the same check, so a null at any level yields null instead of a half-filled
        // object.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // Properties absent from the JSON keep the defaults of a fresh CustomLayout.
        val layout = CustomLayout()
        reader.beginObject()
        // Properties may arrive in any order; a repeated key overwrites the earlier value.
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "id" -> layout.id = reader.nextIntOrDefault()
                "name" -> layout.name = reader.nextStringOrNull()
                "grid" -> layout.cells = if (reader.peek() == JsonToken.NULL) {
                    // A JSON null leaves cells null, while [] yields an empty list, so the two
                    // cases stay distinct.
                    reader.nextNull()
                    null
                } else {
                    // Null cells are dropped from the list
                    val cells = ArrayList<LayoutCell>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Each element may be a cell object or null; readLayoutCell consumes
                        // either form and the reader stays aligned.
                        val cell = readLayoutCell(reader)
                        if (cell != null) {
                            cells.add(cell)
                        }
                    }
                    reader.endArray()
                    cells
                }
                "sort" -> layout.contentSort = readSortCondition(reader)
                "is_grouped" -> layout.isGrouped = reader.nextBoolOrDefault()
                "group_by" -> layout.groupBy = reader.nextIntOrDefault()
                "grid_width" -> layout.gridWidth = reader.nextIntOrDefault()
                else -> {
                    // skipValue consumes the whole value, nested objects and arrays included, so
                    // the loop resumes at the next property name.
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return layout
    }

    /**
     * Reads one grid cell. Its "field" keeps only an id, wrapped in a CFUnknown.
     */
    private fun readLayoutCell(reader: JsonReader): LayoutCell? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val cell = LayoutCell()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "field" -> cell.field = readUnknownField(reader)
                "type" -> cell.type = reader.nextEnumOrNull<LayoutCellVisibilityType>()
                "display_name" -> cell.displayName = reader.nextStringOrNull()
                "show_name" -> cell.showName = reader.nextBoolOrDefault()
                "show_placeholder" -> cell.showPlaceholder = reader.nextBoolOrDefault()
                "placeholder" -> cell.placeholder = reader.nextStringOrNull()
                "style" -> cell.style = readStyle(reader)
                "position" -> cell.position = readPosition(reader)
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return cell
    }

    /**
     * "font_size" is stored as size; unmatched align or size strings become null.
     */
    private fun readStyle(reader: JsonReader): Style? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val style = Style()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "align" -> style.align = reader.nextEnumOrNull<Align>()
                "bold" -> style.bold = reader.nextBoolOrDefault()
                "color" -> style.color = reader.nextStringOrNull()
                "italic" -> style.italic = reader.nextBoolOrDefault()
                "font_size" -> style.size = reader.nextEnumOrNull<FontSize>()
                "wrap" -> style.wrap = reader.nextBoolOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return style
    }

    /**
     * "col" and "colspan" land on column and colSpan; missing keys keep Position's defaults.
     */
    private fun readPosition(reader: JsonReader): Position? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val position = Position()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "col" -> position.column = reader.nextIntOrDefault()
                "row" -> position.row = reader.nextIntOrDefault()
                "width" -> position.width = reader.nextIntOrDefault()
                "colspan" -> position.colSpan = reader.nextIntOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return position
    }

    /**
     * Its "field" keeps only an id, wrapped in a CFBase, and "order" is stored as direction.
     */
    private fun readSortCondition(reader: JsonReader): SortCondition? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val condition = SortCondition()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "field" -> condition.field = readBaseField(reader)
                "order" -> condition.direction = reader.nextEnumOrNull<LayoutSortOrder>()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return condition
    }

    // Only the first property of the field object is read
    private fun readUnknownField(reader: JsonReader): CField? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val field = CFUnknown()
        reader.beginObject()
        if (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "id" -> field.id = reader.nextIntOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        // endObject expects every property to be consumed, so the field object may hold at most
        // one property and it should be "id".
        reader.endObject()
        return field
    }

    // Only the first property of the field object is read
    private fun readBaseField(reader: JsonReader): CFBase? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val field = CFBase()
        reader.beginObject()
        if (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "id" -> field.id = reader.nextIntOrDefault()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        // The same one-property limit applies here as in readUnknownField.
        reader.endObject()
        return field
    }

    /**
     * An unmatched "action" string leaves action null rather than failing the read.
     */
    private fun readPermission(reader: JsonReader): CustomPermission? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val permission = CustomPermission()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "id" -> permission.id = reader.nextIntOrDefault()
                "action" -> permission.action = reader.nextEnumOrNull<PermissionAction>()
                "rule" -> permission.rule = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return permission
    }

    private fun readFilter(reader: JsonReader): CustomFilter? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val filter = CustomFilter()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "id" -> filter.id = reader.nextIntOrDefault()
                "name" -> filter.name = reader.nextStringOrNull()
                "condition" -> filter.condition = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return filter
    }

    // Matches a JSON string against the enum constants by their @SerializedName value or constant name;
    // null, empty or unmatched strings give null.
    private inline fun <reified T : Enum<T>> JsonReader.nextEnumOrNull(): T? {
        if (peek() == JsonToken.NULL) {
            nextNull()
            return null
        }
        val name = nextString()
        if (name.isEmpty()) {
            return null
        }
        // Enum constants are public static fields named after the constant, so getField reaches
        // the @SerializedName annotation on each one.
        val enumClass = T::class.java
        for (constant in enumClass.enumConstants) {
            val field: Field = enumClass.getField(constant.name)
            val serializedName = field.getAnnotation(SerializedName::class.java)?.value
            // Comparison is case-sensitive and reads only the annotation's value, not its
            // alternates; a constant LEFT annotated "left" matches "left" or "LEFT" but not
            // "Left".
            if (serializedName == name || constant.name == name) {
                return constant
            }
        }
        // An unmatched string gives null rather than an error, so one unreadable value does not
        // stop the whole read.
        return null
    }

}
