/*
 * Holds one stored dynamic parameter row and rebuilds it from a cursor laid out as in
 * DynamicParametersStructure.columns.
 */
package com.lanberix.streamline.data.dao.dynamic

import android.database.Cursor
import com.google.gson.reflect.TypeToken
import com.lanberix.streamline.data.dao.TypeConverter
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.entity.serialized.DynamicParameterData

data class DynamicParameterEntity(
    val id: Int,
    val recordId: Int,
    val alias: String,
    val fieldType: FieldType,
    val value: String?,
    val oldValue: String?,
    val defaultValue: String?,
    val data: List<DynamicParameterData>?
) {

    /**
     * The field type is read from index 6, after the value columns at 3 to 5, matching the column
     * order. The data list is parsed with Gson from the JSON at index 7 and stays null when that
     * column is null.
     */
    constructor(cursor: Cursor) : this(
        cursor.getInt(0),
        cursor.getInt(1),
        cursor.getString(2),
        FieldType.find(cursor.getInt(6)),
        DynamicParametersStructure.getStringOrNull(cursor, 3),
        DynamicParametersStructure.getStringOrNull(cursor, 4),
        DynamicParametersStructure.getStringOrNull(cursor, 5),
        DynamicParametersStructure
            .getStringOrNull(cursor, 7)
            ?.let { TypeConverter.gson.fromJson(it, object : TypeToken<List<DynamicParameterData>>(){}.type) }
    )
}
