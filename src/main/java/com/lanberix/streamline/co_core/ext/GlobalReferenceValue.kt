/*
 * A model and id pair whose text form is "model:id". It is parsed from that form, printed back to
 * it, and can also be rendered as a small JSON object.
 */
package com.lanberix.streamline.co_core.ext

import java.util.regex.Pattern

data class GlobalReferenceValue(
    val model: Int?,
    val id: Int?
) {
    /**
     * A missing part falls back to zero for callers that need plain ints.
     */
    val idOrDefault: Int
        get() = id ?: 0

    val modelOrDefault: Int
        get() = model ?: 0

    companion object {
        private val pattern = Pattern.compile("\\d+:\\d+")

        @JvmStatic
        fun parse(serialized: String): GlobalReferenceValue? {
            // Empty text and "{}" give null. Otherwise the format is not checked, so "5:" gives
            // model 5 and id null, and "abc" gives both null; isValid is the strict check.
            return if (serialized.isNotEmpty() && serialized != "{}") {
                val parts = serialized.split(":")

                GlobalReferenceValue(
                    parts[0].toIntOrNull(),
                    parts.getOrNull(1)?.toIntOrNull()
                )
            } else {
                null
            }
        }

        @JvmStatic
        fun isValid(serialized: String): Boolean {
            // The whole string must be digits, a colon and digits, for example "12:7".
            return pattern.matcher(serialized).matches()
        }
    }

    public fun toJson(): String {
        val result = StringBuilder()

        // For example, model 3 with id null gives {"model":3}, and both null gives {}.
        result.append("{")

        if (model != null) {
            result.append("\"model\":$model")

            if (id != null) {
                result.append(",")
            }
        }

        if (id != null) {
            result.append("\"id\":$id")
        }

        result.append("}")

        return result.toString()
    }

    /**
     * Null parts print as "null", for example "3:null", which parse reads back as id null.
     */
    override fun toString(): String {
        return "$model:$id"
    }
}
