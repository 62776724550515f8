/*
 * Parses string style properties into Android color ints, alpha values and floats without
 * throwing; failures are logged and replaced by a default. Each extension also has a plain call
 * form that forwards to it.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.overlay.styler

import android.graphics.Color
import com.google.gson.JsonObject
import com.lanberix.common.log.LoggerFactory
import org.osmdroid.bonuspack.kml.KmlFeature
import kotlin.math.roundToInt

object StylerUtils {
    private val logger = LoggerFactory.getLogger(StylerUtils::class.java)

    fun String?.parseColor(
        defaultHex: String,
    ) = parseColor(defaultColorInt = Color.parseColor(defaultHex))

    /**
     * "transparent" and "inherit" are matched exactly. Any other text gets a leading '#' if it
     * lacks one, so "ff0000" is parsed as "#ff0000"; an empty string or a failed parse yields
     * defaultColorInt.
     */
    fun String?.parseColor(
        defaultColorInt: Int = DefaultColor,
    ) = try {
        when {
            this?.equals("transparent") == true -> Color.TRANSPARENT
            this?.equals("inherit") == true -> defaultColorInt
            this != null ->
                this
                    .toHexOrNull()
                    ?.let { Color.parseColor(it) } ?: defaultColorInt

            else -> defaultColorInt
        }
    } catch (e: Exception) {
        logger.toError("Parse color $this error: $e")
        defaultColorInt
    }

    /**
     * Scales an opacity fraction to 0..255 without clamping, so callers must clamp; null or
     * unparseable text gives default.
     */
    fun String?.parseAlpha(default: Int = 255): Int = this?.fastToFloatOrNull()?.let { (255 * it).roundToInt() } ?: default

    fun KmlFeature.getProperty(key: String): String? =
        try {
            getExtendedData(key)
        } catch (e: Exception) {
            logger.toError(e)
            null
        }

    /**
     * Non-string values such as nested objects make asString throw, and the result becomes null.
     */
    fun JsonObject?.getProperty(key: String): String? =
        try {
            this?.get(key)?.asString
        } catch (e: Exception) {
            logger.toError(e)
            null
        }

    fun String.fastToFloatOrNull() =
        try {
            // Empty input returns null without an exception; whitespace-only input fails toFloat
            // after trimming and also gives null.
            if (isEmpty()) null else trim().toFloat()
        } catch (e: NumberFormatException) {
            null
        }

    // Call forms StylerUtils.x(value, ...) used by the legend, the marker styler and the overlay
    // creator; each hands over to the extension above.
    @JvmName("parseColorOf")
    fun parseColor(color: String?, defaultColorInt: Int = DefaultColor): Int = color.parseColor(defaultColorInt)

    /**
     * JvmName gives each call form a distinct JVM name, because an extension and a plain function
     * with the same parameters compile to the same signature.
     */
    @JvmName("parseAlphaOf")
    fun parseAlpha(opacity: String?): Int = opacity.parseAlpha()

    @JvmName("getPropertyOf")
    fun getProperty(feature: KmlFeature, key: String): String? = feature.getProperty(key)

    @JvmName("getPropertyOf")
    fun getProperty(properties: JsonObject?, key: String): String? = properties.getProperty(key)

    @JvmName("fastToFloatOrNullOf")
    fun fastToFloatOrNull(value: String): Float? = value.fastToFloatOrNull()

    private const val DefaultColor = 0xFF4BFF00.toInt() // bright green
}

internal fun String?.toHexOrNull(): String? =
    if (this.isNullOrEmpty()) null else if (this[0] != '#') "#$this" else this
