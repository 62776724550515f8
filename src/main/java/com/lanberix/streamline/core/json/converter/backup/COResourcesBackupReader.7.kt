package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.ext.appearance.Appearance
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule
import com.lanberix.streamline.co_core.ext.appearance.RuleApplyTo
import com.lanberix.streamline.co_core.ext.appearance.Transformation

internal class COResourcesBackupReader {

    private val logger = LoggerFactory.getLogger(COResourcesBackupReader::class.java)

    // ----------------------
    // Appearance
    // ----------------------

    private fun readAppearance(reader: JsonReader): Appearance? {
        // A JSON null is consumed, not just detected, so the stream stays positioned on the next
        // token. nextNull() returns Unit, which let maps to null.
        if (reader.peek() == JsonToken.NULL) return reader.nextNull().let { null }
        // Properties absent from the JSON keep whatever defaults Appearance() sets.
        val object_ = Appearance()

        reader.beginObject()

        while (reader.hasNext()) {
            val name = reader.nextName()

            // Each key assigns its field, so if a key appears twice the last value wins.
            when (name) {
                "id" -> object_.id = reader.nextIntOrDefault()
                "type" -> object_.type = reader.nextEnumOrNull()
                "name" -> object_.name = reader.nextStringOrNull()
                "color" -> object_.color = reader.nextStringOrNull()
                "pinIcon" -> object_.pinIcon = reader.nextEnumOrNull()
                "rules" -> object_.rules = reader.nextArrayList { readAppearanceRule(reader) }
                "showSites" -> object_.showSites = reader.nextBoolOrDefault()
                "showUsers" -> object_.showUsers = reader.nextBoolOrDefault()
                "startAtField" -> object_.startAtField = readBaseField(reader)
                "endAtField" -> object_.endAtField = readBaseField(reader)
                "accessFields" -> object_.accessFields = reader.nextStringOrNull()
                "amPmGrouping" -> object_.amPmGrouping = reader.nextBoolOrDefault()
                "summaryLoad" -> object_.summaryLoad = reader.nextBoolOrDefault()
                "showCapacity" -> object_.showCapacity = reader.nextBoolOrDefault()
                "appearanceResource" -> object_.appearanceResource = readAppearanceResource(reader)
                "duration" -> object_.duration = readAppearanceDuration(reader)
                "script" -> object_.script = reader.nextStringOrNull()
                "textRules" -> object_.textRules = reader.nextArrayList { readAppearanceTextRule(reader) }
                "markRules" -> object_.markRules = reader.nextArrayList { readAppearanceRule(reader) }
                "backgroundColorRules" -> object_.backgroundColorRules = reader.nextArrayList { readAppearanceRule(reader) }
                "defaultMarkColor" -> object_.defaultMarkColor = reader.nextStringOrNull()
                "defaultBackgroundColor" -> object_.defaultBackgroundColor = reader.nextStringOrNull()
                "options" -> object_.options = reader.nextStringOrNull()
                else -> {
                    // The value must be consumed before the next nextName(), or the reader would
                    // hit a value where it expects a name and throw. Unknown keys are skipped
                    // rather than rejected, so extra properties do not break the read.
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }

        // hasNext() is false at END_OBJECT, so the closing brace must still be consumed here to
        // leave the reader on the parent's next token.
        reader.endObject()
        return object_
    }

    private fun readAppearanceRule(reader: JsonReader): AppearanceRule? {
        if (reader.peek() == JsonToken.NULL) return reader.nextNull().let { null }

        val object_ = AppearanceRule()

        reader.beginObject()

        while (reader.hasNext()) {
            val name = reader.nextName()

            // Rule keys are snake_case, unlike the camelCase keys of Appearance; a "pinIcon" key
            // here falls through to the skip branch.
            when (name) {
                "id" -> object_.id = reader.nextIntOrDefault()
                "filter" -> object_.filter = reader.nextStringOrNull()
                "name_on_legend" -> object_.nameOnLegend = reader.nextStringOrNull()
                "color" -> object_.color = reader.nextStringOrNull()
                "pin_icon" -> object_.pinIcon = reader.nextEnumOrNull()
                "text_color" -> object_.textColor = reader.nextStringOrNull()
                "bg_color" -> object_.bgColor = reader.nextStringOrNull()
                "bold" -> object_.bold = reader.nextBoolOrDefault()
                "italic" -> object_.italic = reader.nextBoolOrDefault()
                "line_through" -> object_.lineThrough = reader.nextBoolOrDefault()
                "transformation" -> object_.transformation = reader.nextEnumOrNull<Transformation>()
                "apply_to" -> object_.applyTo = reader.nextEnumOrNull<RuleApplyTo>()
                "field" -> object_.field = reader.nextStringOrNull()
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }

        reader.endObject()
        return object_
    }

}
