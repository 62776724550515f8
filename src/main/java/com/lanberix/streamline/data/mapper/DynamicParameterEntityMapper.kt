/*
 * Converts domain dynamic parameters into database entities tied to a record id and may rewrite
 * the stored value on the way. mapValue chooses that value. With no default, datetimes are
 * normalised to epoch-millisecond strings. With a JSON-object default, a reference id or a global
 * reference pair may be resolved from the default. Parse failures fall back to the original value
 * instead of throwing. One shared Gson instance handles all JSON work.
 */
package com.lanberix.streamline.data.mapper

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lanberix.streamline.data.dao.dynamic.DynamicParameterEntity
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.entity.serialized.DynamicParameter
import com.lanberix.streamline.domain.util.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DynamicParameterEntityMapper {

    private val gson: Gson = Gson()

    fun fromList(from: List<DynamicParameter>, recordId: Int): List<DynamicParameterEntity> {
        return from.map { from(it, recordId) }
    }

    fun from(from: DynamicParameter, recordId: Int): DynamicParameterEntity {
        return DynamicParameterEntity(
            id = from.id,
            recordId = recordId,
            alias = from.alias,
            fieldType = from.fieldType,
            value = mapValue(from),
            oldValue = from.oldValue,
            defaultValue = from.defaultValue,
            data = from.data,
        )
    }

    // Without a default value the value is converted by field type; a JSON default value
    // of a reference field is resolved into the stored value.
    private fun mapValue(from: DynamicParameter): String? {
        val coreValue = from.value
        val coreDefaultValue = from.defaultValue
        // A null or empty default takes the type-conversion path. convertByType returns null for a
        // null value or an unparseable datetime, and the elvis then keeps the raw value.
        return if (coreDefaultValue.isNullOrEmpty()) {
            convertByType(coreValue, from.fieldType) ?: coreValue
        } else {
            // The value is left untouched when the default is not a JSON object, or when it
            // contains "text" in any letter case.
            if (!coreDefaultValue.startsWith("{")) {
                coreValue
            } else if (coreDefaultValue.contains("\"text\"", ignoreCase = true)) {
                coreValue
            } else {
                when (from.fieldType) {
                    FieldType.REFERENCE -> {
                        // If the default parses to an id of 42, the stored value becomes "42". An
                        // id of zero or less, which includes malformed JSON, keeps the current
                        // value.
                        val referenceId = deserializeReferenceId(coreDefaultValue)
                        if (referenceId > 0) referenceId.toString() else coreValue
                    }

                    else -> {
                        // A global reference keeps a non-blank current value. Only when the value
                        // is blank and the default is not the empty object {} is the default
                        // rewritten into a GlobRefValue JSON string.
                        if (from.fieldType == FieldType.GLOBAL_REFERENCE) {
                            if (!coreValue.isNullOrBlank()) {
                                coreValue
                            } else if (coreDefaultValue != "{}") {
                                convertGlobalRefDefaultValue(coreDefaultValue) ?: coreValue
                            } else {
                                coreValue
                            }
                        } else {
                            coreValue
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 on malformed JSON, and the caller treats 0 as no reference.
     */
    private fun deserializeReferenceId(coreDefaultValue: String): Int {
        return try {
            val referenceId = gson.fromJson(coreDefaultValue, ReferenceValueId::class.java)
            referenceId.id
        } catch (e: JsonSyntaxException) {
            0
        }
    }

    /**
     * Parses the default, takes its coId and id, and serialises only those two into GlobRefValue
     * JSON. A null result on malformed JSON lets the caller keep the current value.
     */
    private fun convertGlobalRefDefaultValue(coreDefaultValue: String): String? {
        return try {
            val defaultValue = gson.fromJson(
                coreDefaultValue,
                GlobRefDefaultValue::class.java
            )
            val globRefValue = GlobRefValue(defaultValue.coId, defaultValue.id)
            gson.toJson(globRefValue)

        } catch (e: JsonSyntaxException) {
            null
        }
    }

    private fun convertByType(coreValue: String?, fieldType: FieldType): String? {
        return when {
            coreValue == null -> null
            fieldType == FieldType.DATETIME -> convertDateTime(coreValue)
            else -> coreValue
        }
    }

    /**
     * A parsed date becomes its epoch milliseconds as a decimal string, and an unparseable one
     * gives null.
     */
    private fun convertDateTime(coreValue: String): String? {
        val date = tryParseDate(coreValue)
        return date?.time?.toString()
    }

    /**
     * Fresh SimpleDateFormat instances are created on every call, so none are shared between
     * calls.
     */
    private fun tryParseDate(value: String): Date? {
        val utc = TimeZone.getTimeZone("UTC")
        val format0 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK)
        // Patterns with a literal 'Z' or no zone are pinned to UTC. The other two read the offset,
        // such as +0200, from the input text itself.
        val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK).apply { timeZone = utc }
        val format2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK)
        val format3 = SimpleDateFormat("yyyy-MM-dd", Locale.UK).apply { timeZone = utc }
        val supportedFormats = listOf(
            format0, format1, format2, format3
        )
        // The candidate formats go to DateUtils.tryParseDate. A ParseException it throws becomes
        // null, which lets the caller fall back to the raw value.
        return try {
            DateUtils.tryParseDate(value, supportedFormats)
        } catch (ex: ParseException) {
            null
        }
    }
}
