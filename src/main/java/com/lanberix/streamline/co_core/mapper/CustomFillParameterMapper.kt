/*
 * Converts domain DynamicParameter records into CustomFillParameter objects, one at a time or as
 * lists. Each parameter's plain fields are copied and its value goes through setConvertedValue,
 * which turns reference-to-list values into a list of ints. Nested data rows and their attributes
 * are mapped into the custom data types, and null collections among them become empty lists.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.CustomFillParameterData
import com.lanberix.streamline.co_core.CustomFillParameterDataAttribute
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.entity.serialized.DynamicParameter
import com.lanberix.streamline.domain.entity.serialized.DynamicParameterData
import com.lanberix.streamline.domain.entity.serialized.DynamicParameterDataAttribute
import com.lanberix.streamline.utils.Converter

object CustomFillParameterMapper {

    fun fromDynamicParameterList(from: List<DynamicParameter>): ArrayList<CustomFillParameter> {
        return ArrayList(from.map { fromDynamicParameter(it) })
    }

    /**
     * A null input list stays null rather than becoming empty, unlike the nested data lists in
     * fromDynamicParameter.
     */
    fun fromDynamicParameterListOrNull(from: List<DynamicParameter>?): ArrayList<CustomFillParameter>? {
        return from?.let { fromDynamicParameterList(it) }
    }

    fun fromDynamicParameter(from: DynamicParameter): CustomFillParameter {
        return CustomFillParameter().apply {
            id = from.id
            alias = from.alias
            // The branch is chosen on the domain FieldType passed in, not on the mapped type set
            // by setFieldType below.
            setConvertedValue(this, from.value, from.fieldType)
            oldValue = from.oldValue
            // A null default is stored as an empty string, so this property holds a string even
            // when the domain value is absent.
            this.defaultValue = from.defaultValue ?: ""
            setFieldType(CFTypeMapper.from(from.fieldType))
            data = from.data?.let { mapData(it) } ?: emptyList()
        }
    }

    // Reference-to-list values arrive as a JSON array of ids
    private fun setConvertedValue(fillParameter: CustomFillParameter, value: String?, fieldType: FieldType?) {
        // Any other field type, or a null value, stores the raw string unchanged, so a null
        // reference-to-list value stays null.
        if (fieldType == FieldType.REFERENCE_TO_LIST && value != null) {
            val rtlData = Converter.fromJSON(
                Array<Int>::class.java,
                value.toString()
            )
            // For example, a value of "[3,7]" parses to an Int array and is stored as an ArrayList
            // holding 3 and 7, through the setValue overload that takes a list.
            fillParameter.setValue(ArrayList<Int>(rtlData.toList()))
        } else fillParameter.value = value
    }

    private fun mapData(data: List<DynamicParameterData>): List<CustomFillParameterData> {
        // A row whose attributes are null maps to a row with an empty attribute list; row order
        // and count follow the input.
        return data.map { CustomFillParameterData(
            attributes = it.attributes?.map { attr ->
                mapDataAttribute(attr)
            } ?: emptyList()
        ) }
    }

    private fun mapDataAttribute(attr: DynamicParameterDataAttribute): CustomFillParameterDataAttribute {
        return CustomFillParameterDataAttribute(
            alias = attr.alias, value = attr.value, translated = attr.translated
        )
    }

}
