/*
 * Converts dates between JSON strings and Date for Gson. deserialize turns a literal "UTC" into
 * "+0000", then tries the full date-time pattern and falls back to the date-only pattern, both
 * read in UTC. serialize always writes the full date-time pattern. The companion builds a new
 * formatter on every call, and ApiRequestCreatorDefault reuses the date-time one for request
 * timestamps.
 */
package com.lanberix.streamline.data.net.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.lanberix.streamline.domain.Logger
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateConverter(
    private val logger: Logger
) : JsonDeserializer<Date?>, JsonSerializer<Date> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Date? {
        // A trailing "UTC" zone name would not match the Z pattern letter, which parses numeric
        // offsets such as +0000, so it is swapped before parsing.
        val dateString = json.asString.replace("UTC", "+0000")

        return try {
            makeDateTimeFormat().parse(dateString)
        } catch (e: ParseException) {
            try {
                // attempt using DATE_FORMAT
                makeDateFormat().parse(dateString)
            } catch (e2: ParseException) {
                // Only the first parse error is logged. When both patterns fail, the field becomes
                // null rather than aborting the whole Gson deserialization.
                logger.toError(e)
                null
            }
        }
    }

    override fun serialize(
        src: Date,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return context.serialize(makeDateTimeFormat().format(src))
    }

    companion object {
        /**
         * A fresh SimpleDateFormat per call, since instances keep mutable parse state. The UTC
         * zone makes formatted output always end in +0000.
         */
        fun makeDateTimeFormat(): SimpleDateFormat {
            val df = SimpleDateFormat(DATETIME_FORMAT, Locale.UK)
            val tz: TimeZone = TimeZone.getTimeZone("UTC")
            df.timeZone = tz
            return df
        }

        /**
         * Date-only text parses to midnight UTC of that day.
         */
        fun makeDateFormat(): SimpleDateFormat {
            val df = SimpleDateFormat(DATE_FORMAT, Locale.UK)
            val tz: TimeZone = TimeZone.getTimeZone("UTC")
            df.timeZone = tz
            return df
        }

        private const val DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z"
        private const val DATE_FORMAT = "yyyy-MM-dd"
    }
}
