package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.CustomObjectFull
import com.lanberix.streamline.co_core.CustomPermission
import com.lanberix.streamline.co_core.CustomUIRule
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.ext.PrivilegeLevel
import com.lanberix.streamline.co_core.ext.appearance.Appearance
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.form.CustomForm
import com.lanberix.streamline.domain.Logger
import java.io.IOException
import java.lang.reflect.Field

class COResourcesBackupReader {
    private val logger: Logger = LoggerFactory.getLogger(COResourcesBackupReader::class.java)

    @Throws(IOException::class)
    fun readCoMeta(reader: JsonReader): CustomObjectFull.CoResources? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val coResources = CustomObjectFull.CoResources()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "fields" -> {
                    coResources.fields = readArrayOrNull(reader) {
                            oList -> readField(oList)
                    }?.toTypedArray()
                }
                "views" -> {
                    coResources.views = readArrayOrNull(reader) {
                            oList -> readView(oList)
                    }?.toTypedArray()

                }
                "actions" -> {
                    coResources.actions = readArrayOrNull(reader) {
                            oList -> readAction(oList)
                    }?.toTypedArray()

                }
                "layouts" -> {
                    coResources.layouts = readArrayOrNull(reader) {
                            oList -> readLayout(oList)
                    }?.toTypedArray()

                }
                "forms" -> {
                    coResources.forms = readArrayOrNull(reader) {
                            oList -> readForm(oList)
                    }?.toTypedArray()

                }
                "permissions" -> {
                    coResources.permissions = readArrayOrNull(reader) {
                            oList -> readPermission(oList)
                    }?.toTypedArray()
                }
                "filters" -> {
                    coResources.filters = readArrayOrNull(reader) {
                            oList -> readFilter(oList)
                    }?.toTypedArray()
                }
                "ui_rules" -> {
                    coResources.uiRules = readArrayOrNull(reader) {
                            oList -> readUIRule(oList)
                    }?.toTypedArray()

                }
                "appearances" -> {
                    coResources.appearances = readArrayOrNull(reader) {
                            oList -> readAppearance(oList)
                    }?.toTypedArray()

                }
                "privilege_level" -> {
                    coResources.privilegeLevel = readEnumOrNull(reader, PrivilegeLevel::class.java)
                }
                else -> {
                    reader.skipValue()
                    logger.toDebug("Skip unknown resource property $name")
                }
            }
        }
        reader.endObject()
        return coResources
    }

    // Reads a JSON array into a list, dropping items that read as null; a JSON null gives null.
    private inline fun <T> readArrayOrNull(reader: JsonReader, readItem: (JsonReader) -> T?): ArrayList<T>? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val list = ArrayList<T>()
        reader.beginArray()
        while (reader.hasNext()) {
            val item = readItem(reader)
            if (item != null) {
                list.add(item)
            }
        }
        reader.endArray()
        return list
    }

    // Matches the string against each constant's @SerializedName value or its name; empty or unknown gives null.
    private fun <E : Enum<E>> readEnumOrNull(reader: JsonReader, enumClass: Class<E>): E? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val name: String = reader.nextString()
        if (name.isEmpty()) {
            return null
        }
        for (constant in enumClass.enumConstants) {
            val field: Field = enumClass.getField(constant.name)
            val serializedName = field.getAnnotation(SerializedName::class.java)?.value
            if (serializedName == name || constant.name == name) {
                return constant
            }
        }
        return null
    }
}
