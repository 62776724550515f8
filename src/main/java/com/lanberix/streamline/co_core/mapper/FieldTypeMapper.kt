/*
 * Translates core field types into domain field types. Nearly every constant maps to the domain
 * constant of the same name, and a null type maps to UNKNOWN.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.domain.entity.FieldType

object FieldTypeMapper {
    fun mapNullable(coreFieldType: CFType?): FieldType {
        // A null type returns UNKNOWN directly, which is the same result map gives for
        // CFType.UNKNOWN.
        return if (coreFieldType != null) map(coreFieldType)
        else return FieldType.UNKNOWN
    }

    /**
     * The when has no else branch, so adding a CFType constant breaks compilation until it gets a
     * mapping here.
     */
    fun map(coreFieldType: CFType): FieldType {
        return when (coreFieldType) {
            CFType.AUTONUMBER -> FieldType.AUTONUMBER
            CFType.TEXT -> FieldType.TEXT
            CFType.FILE -> FieldType.FILE
            CFType.REFERENCE -> FieldType.REFERENCE
            CFType.REFERENCE_TO_LIST -> FieldType.REFERENCE_TO_LIST
            CFType.GLOBAL_REFERENCE -> FieldType.GLOBAL_REFERENCE
            CFType.JOURNAL -> FieldType.JOURNAL
            CFType.ENUM -> FieldType.ENUM
            CFType.DATETIME -> FieldType.DATETIME
            CFType.BOOLEAN -> FieldType.BOOLEAN
            CFType.SIGNATURE -> FieldType.SIGNATURE
            CFType.FLOAT -> FieldType.FLOAT
            CFType.FORMATTED_TEXT -> FieldType.FORMATTED_TEXT
            CFType.DATA_TEMPLATE -> FieldType.DATA_TEMPLATE
            CFType.CONDITION -> FieldType.CONDITION
            CFType.DATA_VISUAL -> FieldType.DATA_VISUAL
            CFType.CONNECTOR_GRAPH -> FieldType.CONNECTOR_GRAPH
            CFType.INTEGER -> FieldType.INTEGER
            CFType.COLOR -> FieldType.COLOR
            CFType.FA_ICON -> FieldType.FA_ICON
            // This is the only name that differs: GEOJSON maps to GEO_JSON.
            CFType.GEOJSON -> FieldType.GEO_JSON
            CFType.GEO_POINT -> FieldType.GEO_POINT
            CFType.GEO_POLYGON -> FieldType.GEO_POLYGON
            CFType.GEO_LINE_STRING -> FieldType.GEO_LINE_STRING
            CFType.GEO_GEOMETRY -> FieldType.GEO_GEOMETRY
            CFType.PRIMARY_KEY -> FieldType.PRIMARY_KEY
            // UNKNOWN passes through unchanged, so callers cannot tell an unmapped type from a
            // null one.
            CFType.UNKNOWN -> FieldType.UNKNOWN
        }
    }
}
