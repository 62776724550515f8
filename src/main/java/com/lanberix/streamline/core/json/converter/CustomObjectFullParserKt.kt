package com.lanberix.streamline.core.json.converter

import com.google.gson.stream.JsonReader
import com.lanberix.streamline.utils.Converter

/**
 * Reified so T's class is known at runtime; an empty array yields an empty list.
 */
private inline fun <reified T> parseTypedArray(reader: JsonReader): MutableList<T> {
    val resultList = mutableListOf<T>()
    reader.beginArray()
    while (reader.hasNext()) {
        val item: T = Converter.fromJSON(T::class.java, reader)
        resultList.add(item)
    }
    reader.endArray()
    return resultList
}
