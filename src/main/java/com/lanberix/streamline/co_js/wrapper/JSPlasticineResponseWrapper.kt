/*
 * Shows an error to the user by compiling an alert call in the global JavaScript environment, with
 * the ERROR toast type's ordinal as the second argument. The message is inserted as it is,
 * stringified, or converted to text, and the last two are escaped for a string literal.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.utils.Converter
import org.mozilla.javascript.NativeObject

class JSPlasticineResponseWrapper(private val globalEnvironment: JSEnvironment) {

    fun error(message: Any?) {
        when {
            message?.javaClass?.name == ErrorClassName -> globalEnvironment.compileScript("alert($message, ${ToastType.ERROR.ordinal});")
            message is NativeObject -> {
                val stringify = escapeJsString(Converter.stringify(message))
                globalEnvironment.compileScript("alert('$stringify', ${ToastType.ERROR.ordinal});")
            }
            else -> {
                // A null message becomes the text "null", and double quotes turn into single
                // quotes before escaping.
                val msgVal: String = escapeJsString(message.toString().replace("\"", "'"))
                globalEnvironment.compileScript("alert(\"$msgVal\", ${ToastType.ERROR.ordinal});")
            }
        }
    }

    private fun escapeJsString(value: String): String {
        val builder = StringBuilder(value.length)
        for (c in value) {
            when {
                c == '\\' -> builder.append("\\\\")
                c == '\'' -> builder.append("\\'")
                c == '"' -> builder.append("\\\"")
                c == '\n' -> builder.append("\\n")
                c == '\r' -> builder.append("\\r")
                c < ' ' || c == '\u2028' || c == '\u2029' -> builder.append(String.format("\\u%04x", c.code))
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }

    companion object {
        private const val ErrorClassName = "Error"
    }
}
