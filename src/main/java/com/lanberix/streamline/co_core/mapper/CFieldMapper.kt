/*
 * Builds the CField hierarchy from domain Field definitions. The FieldType decides which CField
 * subclass is created, and then the shared id, alias, value and defaultValue are copied onto it.
 * The list variant applies this to each element in order, so the result has the same size and
 * order as the input.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.field.CFArray
import com.lanberix.streamline.co_core.field.CFAutonumber
import com.lanberix.streamline.co_core.field.CFBoolean
import com.lanberix.streamline.co_core.field.CFColor
import com.lanberix.streamline.co_core.field.CFCondition
import com.lanberix.streamline.co_core.field.CFConnectorGraph
import com.lanberix.streamline.co_core.field.CFDataTemplate
import com.lanberix.streamline.co_core.field.CFDataVisual
import com.lanberix.streamline.co_core.field.CFDateTime
import com.lanberix.streamline.co_core.field.CFFAIcon
import com.lanberix.streamline.co_core.field.CFFile
import com.lanberix.streamline.co_core.field.CFFloat
import com.lanberix.streamline.co_core.field.CFFormattedText
import com.lanberix.streamline.co_core.field.CFGeoGeometry
import com.lanberix.streamline.co_core.field.CFGeoJson
import com.lanberix.streamline.co_core.field.CFGeoLineString
import com.lanberix.streamline.co_core.field.CFGeoPoint
import com.lanberix.streamline.co_core.field.CFGeoPolygon
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFInteger
import com.lanberix.streamline.co_core.field.CFJournal
import com.lanberix.streamline.co_core.field.CFPrimaryKey
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CFSignature
import com.lanberix.streamline.co_core.field.CFText
import com.lanberix.streamline.co_core.field.CFUnknown
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.entity.Field
import com.lanberix.streamline.domain.entity.FieldType

object CFieldMapper {
    fun fromList(from: List<Field>): List<CField> {
        return from.map { CFieldMapper.from(it) }
    }

    fun from(from: Field): CField {
        // Each subclass is built with a no-argument constructor and filled in afterwards. For
        // example, a Field of type FLOAT with alias "price" becomes a CFFloat whose alias is
        // "price".
        val value: CField = when (from.type) {
            FieldType.AUTONUMBER -> CFAutonumber()
            FieldType.TEXT -> CFText()
            FieldType.BOOLEAN -> CFBoolean()
            FieldType.DATETIME -> CFDateTime()
            FieldType.FLOAT -> CFFloat()
            FieldType.INTEGER -> CFInteger()
            // ENUM fields are represented by CFArray, not by a subclass named after the type.
            FieldType.ENUM -> CFArray()
            FieldType.REFERENCE -> CFReference()
            FieldType.REFERENCE_TO_LIST -> CFReferenceToList()
            FieldType.JOURNAL -> CFJournal()
            FieldType.PRIMARY_KEY -> CFPrimaryKey()
            FieldType.FILE -> CFFile()
            FieldType.CONNECTOR_GRAPH -> CFConnectorGraph()
            FieldType.DATA_TEMPLATE -> CFDataTemplate()
            FieldType.DATA_VISUAL -> CFDataVisual()
            FieldType.FORMATTED_TEXT -> CFFormattedText()
            FieldType.GEO_JSON -> CFGeoJson()
            FieldType.SIGNATURE -> CFSignature()
            FieldType.COLOR -> CFColor()
            FieldType.FA_ICON -> CFFAIcon()
            FieldType.GLOBAL_REFERENCE -> CFGlobalReference()
            FieldType.GEO_POINT -> CFGeoPoint()
            FieldType.GEO_LINE_STRING -> CFGeoLineString()
            FieldType.GEO_POLYGON -> CFGeoPolygon()
            FieldType.GEO_GEOMETRY -> CFGeoGeometry()
            FieldType.CONDITION -> CFCondition()
            else -> CFUnknown()
        }
        value.id = from.id
        value.alias = from.alias
        // The value and the default are copied as they are, with no conversion for the chosen
        // field type.
        value.value = from.value
        value.defaultValue = from.defaultValue
        return value
    }
}
