/*
 * Turns color strings into Android ARGB ints. Anything Color.parseColor accepts wins first, and an
 * "rgba(r, g, b, a)" string is the fallback. Invalid input yields null, or the given default in
 * the two-argument overload.
 */
package com.lanberix.streamline.co.ui.fragments.form

import android.graphics.Color

object ColorUtils {

    @JvmStatic
    fun parseColor(color: String, default: Int) = parseColor(color) ?: default

    @JvmStatic
    fun parseColor(color: String) = tryParseHexColor(color) ?: when (isRgba(color)) {
        true -> tryParseRgba(color)
        else -> null
    }

    private fun tryParseHexColor(color: String): Int? = try {
        Color.parseColor(color)
    } catch (ex: IllegalArgumentException) {
        null
    }

    /**
     * Whitespace is removed only for this check, so "rgba (1,2,3,1)" still counts as rgba.
     */
    private fun isRgba(color: String): Boolean = color
        .replace("\\s".toRegex(), "")
        .run { startsWith("rgba(") && endsWith(")") }

    /**
     * Precondition: the string must start with "rgba(" and end with ")", because the substring
     * drops exactly five leading characters and one trailing character.
     */
    fun tryParseRgba(color: String): Int? {
        val values = color
            .substring(5, color.length - 1)
            .split(",")
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()

        if (values.size != 4) return null

        return try {
            val red = values[0].trim().toInt()
            val green = values[1].trim().toInt()
            val blue = values[2].trim().toInt()
            var alpha = values[3].trim().toFloat()

            when {
                !(red in 0..255 && green in 0..255 && blue in 0..255 && alpha >= 0 && alpha <= 1f) -> null
                else -> Color.argb((255 * alpha).toInt(), red, green, blue)
            }
        } catch (ex: NumberFormatException) {
            return null
        }

    }
}
