/*
 * Formats, parses and shifts java.util.Date values, using Calendar in the default time zone for
 * day bounds and arithmetic. The fixed-pattern helpers reuse formatters held once in the object.
 * tryParseDate builds a fresh list of patterns on each call and returns the first that parses, and
 * tryParseSafe turns a failure into null. toReadableDate labels a timestamp relative to a supplied
 * current time, and round snaps a time to the nearest half hour.
 */
package com.lanberix.streamline.domain.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val dateTimeZoneFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * The pattern ends with a space, so the "Today" and "Yesterday" labels end with one too.
     */
    private val timeFormat = SimpleDateFormat("HH:mm ", Locale.US)
    private val dateTimeVisualFormat = SimpleDateFormat("dd:MM:yyyy HH:mm", Locale.US)
    /**
     * Formats only the zone offset in effect at the given instant, so a daylight-saving shift
     * changes the result.
     */
    private val zoneFormat =  SimpleDateFormat("ZZZZZ", Locale.US)
  
    /**
     * Gives midnight in the default time zone, not UTC; endOfDay gives the matching last
     * millisecond, so together they bound one local day inclusively.
     */
    fun startOfDay(date: Date): Date {
        val cal = Calendar.getInstance().apply { time = date }
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.time
    }

    fun endOfDay(date: Date): Date {
        val cal = Calendar.getInstance().apply { time = date }
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        cal.set(Calendar.MILLISECOND, 999)
        return cal.time
    }

    fun Date.addHours(hours: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = this
        // Hours are added on the local calendar, so a negative value moves back and Calendar
        // handles any day or month rollover.
        calendar.add(Calendar.HOUR, hours)
        return  calendar.time
    }

    fun toStringKey(date: Date): String {
        return dateFormat.format(date)
    }

    fun toDateTimeZoneString(date: Date): String {
        return dateTimeZoneFormat.format(date)
    }

     fun fromDateTimeZoneString(str: String): Date {
        return dateTimeZoneFormat.parse(str)
    }

    fun getTimeZone(date: Date): String {
        return zoneFormat.format(date)
    }

    fun getCurrentHours(date: Date): Int {
        return Calendar.getInstance().also { it.time = date }.get(Calendar.HOUR_OF_DAY)
    }

    /**
     * Mutates and returns the same Calendar and leaves seconds and milliseconds as they are.
     * Minute 15 becomes :00, minutes 16 to 44 become :30, and minute 45 becomes :00 of the next
     * hour.
     */
    fun round(time: Calendar): Calendar {
        println("Picked date: ${time.time}")
        val minutes = time.get(Calendar.MINUTE)
        if (minutes < 16) {
            time.set(Calendar.MINUTE, 0)
        } else if (minutes > 44) {
            time.set(Calendar.MINUTE, 0)
            time.add(Calendar.HOUR, 1)
        } else {
            time.set(Calendar.MINUTE, 30)
        }
        return time
    }

    fun toReadableDate(time: Long, currentTime: Long): String {
        val currentTimeCalendar = Calendar.getInstance()
        currentTimeCalendar.timeInMillis = currentTime

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time

        // Subtracting a day from a clone handles year rollover: on a year's first day, yesterday
        // carries the previous year and that year's last day of year.
        val yesterdayCalendar = (currentTimeCalendar.clone() as Calendar).apply { add(Calendar.DATE, -1) }

        // Both the year and the day of year are compared.
        return if (currentTimeCalendar[Calendar.YEAR] == calendar[Calendar.YEAR] &&
            currentTimeCalendar[Calendar.DAY_OF_YEAR] == calendar[Calendar.DAY_OF_YEAR]) {
            "Today ${timeFormat.format(calendar.time)}"
        } else if (yesterdayCalendar[Calendar.YEAR] == calendar[Calendar.YEAR] &&
            yesterdayCalendar[Calendar.DAY_OF_YEAR] == calendar[Calendar.DAY_OF_YEAR]) {
            "Yesterday ${timeFormat.format(calendar.time)}"
        } else {
            // Anything older, or in the future, falls here and is shown as day:month:year
            // hours:minutes.
            dateTimeVisualFormat.format(calendar.time)
        }
    }

    /**
     * Converts given string to date
     * @return parsed date or null if date cannot be parsed
     */
    fun tryParseSafe(strValue: String?): Date? {
        // Only ParseException becomes null; any other exception still propagates.
        return try {
            tryParseDate(strValue)
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * Supports multiple date formats
     * @param strValue date in string format
     * @throws ParseException if date cannot be parsed
     */
    @Throws(ParseException::class)
    fun tryParseDate(strValue: String?): Date {
        return tryParseDate(strValue, utc = false)
    }

    /**
     * Support multiple date formats with utc flag
     * @param strValue date in string format
     * @param utc if true -> Local timestamp is converted to UTC
     * @throws ParseException if date cannot be parsed
     */
    @Throws(ParseException::class)
    fun tryParseDate(strValue: String?, utc: Boolean): Date {
        if (strValue.isNullOrEmpty()) {
            throw ParseException("Cannot parse date from $strValue", 0)
        }
        // Order matters because parse accepts a matching prefix of the text, so the time-bearing
        // patterns come before the bare dates; otherwise the time part would be dropped.
        val supportedFormats = mutableListOf<SimpleDateFormat>()
        // Support commonly used ISO8601 formats
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .also { supportedFormats.add(it) }
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).also { supportedFormats.add(it) }
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK).also { supportedFormats.add(it) }
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).also { supportedFormats.add(it) }
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).apply {
            // The utc flag changes only these two zone-less patterns. The first pattern is always
            // UTC, and the rest read a zone from the text or use the default zone.
            if (utc) {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }.also { supportedFormats.add(it) }
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).apply {
            if (utc) {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }.also { supportedFormats.add(it) }
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).also { supportedFormats.add(it) }
        SimpleDateFormat("yyyy-MM-dd", Locale.UK).also { supportedFormats.add(it) }
        // Matches Date.toString() output; Locale.UK keeps the day and month names in English.
        SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.UK).also { supportedFormats.add(it) }
        SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.UK).also { supportedFormats.add(it) }
        SimpleDateFormat("MM/dd/yyyy", Locale.UK).also { supportedFormats.add(it) }
        return tryParseDate(strValue, supportedFormats)
    }

    @Throws(ParseException::class)
    fun tryParseDate(value: String, supportedFormats: List<SimpleDateFormat>): Date {
        for (f in supportedFormats) {
            try {
                // The first format that parses wins, and a failure moves on to the next format.
                return f.parse(value)
            } catch (ignored: ParseException) {
                // ignored
            }
        }
        throw ParseException("Cannot parse date from $value", 0)
    }

    /**
     * Days are added on the local calendar, so the wall-clock time is kept across a
     * daylight-saving change.
     */
    fun Date.addDays(days: Int): Date {
        val calendar = Calendar.getInstance().also { it.time = this }
        calendar.add(Calendar.DATE, days)
        return calendar.time

    }

    fun Date.formatCreateUpdatedAt(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        // Forcing UTC makes the offset print as +0000, and the pattern is the same as
        // Consts.ISO_8601_FORMAT.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(this)
    }
}
