package com.lanberix.streamline.ui.utils.fontawesome

import android.content.Context
import android.graphics.Typeface

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger

import java.util.Locale

import org.json.JSONObject

object FontAwesome {

    private val TAG: String? = FontAwesome::class.qualifiedName

    private val log: Logger = LoggerFactory.getLogger(FontAwesome::class.java)

    /**
     * Filled only by init. Until then every lookup returns null and getAllIconNames is empty.
     */
    private val iconMap = mutableMapOf<String, Int>() // Holds the main icon name to unicode mapping.

    private val iconSearchTerms = mutableMapOf<String, String>() // Holds the search term mapped to the main icon name.

    fun init(context: Context) {
        try {
            val jsonString = loadJsonFromAssets(context, "fonts/icons.json")

            val json = JSONObject(jsonString)
            val iterator = json.keys()

            while (iterator.hasNext()) {
                val iconName = iterator.next()
                val iconData = json.getJSONObject(iconName)

                // If the value is missing or not hex, toInt(16) throws, the inner catch logs it,
                // and only this icon is skipped.
                val unicodeHex = iconData.optString("unicode") // Particular icon character.

                if (unicodeHex == null) {
                    continue
                }

                try {
                    // Hex code point, e.g. "f000" gives 61440.
                    val unicode = unicodeHex.toInt(16)
                    // The icon is stored before its terms. A bad term keeps the icon but drops the
                    // terms after it.
                    iconMap[iconName] = unicode

                    val search = iconData.optJSONObject("search")

                    val searchTerms = search?.optJSONArray("terms")

                    searchTerms?.let {
                        for (i in 0 until it.length()) {
                            // Terms are normalized like the lookups: lower-case in the root locale
                            // and spaces to hyphens, so "Arrow Up" becomes "arrow-up".
                            val term = it.getString(i).lowercase(Locale.ROOT).replace(" ", "-")
                            // The first icon registered for a search term keeps it.
                            if (!iconSearchTerms.containsKey(term)) {
                                iconSearchTerms[term] = iconName
                            }
                        }
                    }

                } catch (e: Exception) {
                    log.toError("$TAG::Error processing icon '$iconName': ${e.message}")
                }
            }
            log.toTrace("$TAG::iconMap size: ${iconMap.size}, iconSearchTerms size: ${iconSearchTerms.size}")

        } catch (e: Exception) {
            // Not rethrown. The maps keep whatever was added before the failure.
            log.toError("$TAG::Error loading JSON: ${e.message}")
        }
    }

    private fun loadJsonFromAssets(context: Context, fileName: String): String {
        // use closes the reader even if reading fails.
        return context.applicationContext.assets.open(fileName).bufferedReader().use { it.readText() }
    }

    /**
     * Returns the unicode string representation for a given FontAwesome icon name or search term.
     *
     * @param name The FontAwesome icon name or search term.
     * @return The unicode string for the icon, or null if the name is empty or not found.
     */
    fun getFaIconString(name: String?): String? {
        if (name.isNullOrEmpty()) {
            log.toError("$TAG::Icon name is empty")
            return null
        }

        val normalizedName = name.lowercase(Locale.ROOT).replace(" ", "-") // Normalize search term.

        log.toTrace("$TAG::Searching icon: $normalizedName")

        // An exact icon name wins over a search term with the same text.
        if (iconMap.containsKey(normalizedName)) {
            // toChars yields a surrogate pair for code points above 0xFFFF.
            return String(Character.toChars(iconMap[normalizedName]!!))
        } else {
            if (iconSearchTerms.containsKey(normalizedName)) {
                val mainIconName = iconSearchTerms[normalizedName]!!
                // Every term points to an icon added to iconMap before it.
                return String(Character.toChars(iconMap[mainIconName]!!))
            } else {
                log.toError(TAG + "::Icon '$normalizedName' not found")
            }
        }

        return null
    }

    /**
     * Returns a list of all available icon names.
     *
     * @return A list of all main icon names.
     */
    fun getAllIconNames(): List<String> {
        return iconMap.keys.toList()
    }

    /**
     * Returns the main icon name for a given search term.
     *
     * @param term The FontAwesome search term.
     * @return The main icon name, the normalized term if it is not a known search term, or null if the term is empty.
     */
    fun getMainIconName(term: String?): String? {
        if (term.isNullOrEmpty()) {
            return null
        }
        val normalizedTerm = term.lowercase(Locale.ROOT).replace(" ", "-")
        // An unknown term comes back normalized, not null, so callers can't tell it apart from a
        // real icon name.
        return iconSearchTerms[normalizedTerm] ?: normalizedTerm
    }

    fun getTypeface(context: Context, isSolid: Boolean = false, isBrand: Boolean = false): Typeface? {
        var font = "fonts/fa-regular-400.ttf"

        // Brand wins when both flags are set. With neither, the regular font is used.
        if (isBrand) {
            font = "fonts/fa-brands-400.ttf"
        } else if (isSolid) {
            font = "fonts/fa-solid-900.ttf"
        }

        var typeface: Typeface? = null

        // A null from FontCache is logged and returned as null.
        FontCache.get(context, font)?.let { typeface = it } ?: run {
            log.toError("$TAG::Failed to load typeface for $font")
        }

        return typeface
    }
}
