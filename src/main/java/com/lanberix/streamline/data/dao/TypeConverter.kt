/*
 * Converts values to and from JSON with one shared Gson instance; in each direction, null input
 * gives null output.
 */
package com.lanberix.streamline.data.dao

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object TypeConverter {

    val gson: Gson = Gson()

    /**
     * Reified K keeps the full generic type, so List<Foo> is parsed as a typed list.
     */
    inline fun <reified K> fromString(json: String?): K? {
        json ?: return null
        return gson.fromJson(json, object : TypeToken<K>() {}.type)
    }


    fun <T> toString(items: List<T>?): String? {
        items ?: return null
        return gson.toJson(items)
    }

    fun <T> toString(item: T?): String? {
        item ?: return null
        return gson.toJson(item)
    }

}
