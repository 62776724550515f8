/*
 * Supplies Room type converters: Date to and from epoch milliseconds, and GlobalScriptRuleEntity
 * arrays to and from JSON through the shared Gson.
 */
package com.lanberix.streamline.data.db

import com.google.gson.reflect.TypeToken
import com.lanberix.streamline.data.dao.TypeConverter
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptRuleEntity

import java.util.Date

/**
 * Basic converters for Room.
 */
class RoomEntityConverters {

    /**
     * A null passes through as null in both date directions.
     */
    @androidx.room.TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @androidx.room.TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time

    @androidx.room.TypeConverter
    fun fromGlobalScriptRulesString(
        json: String?
    ): Array<GlobalScriptRuleEntity>? = json?.let {
        TypeConverter.gson.fromJson(
            it, object : TypeToken<Array<GlobalScriptRuleEntity>?>() {}.type
        )
    }

    @androidx.room.TypeConverter
    fun toGlobalScriptRulesJson(list: Array<GlobalScriptRuleEntity>?): String {
        // When TypeConverter.toString gives null, Gson serializes the array directly, so a String
        // is always returned.
        return TypeConverter.toString(list) ?: TypeConverter.gson.toJson(list)
    }
}
