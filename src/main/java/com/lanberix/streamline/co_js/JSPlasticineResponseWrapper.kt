/*
 * Turns a value a script reports as an error into an alert(message, type) call, with the ERROR
 * toast type, and compiles that call in the shared global environment. The message is quoted
 * differently depending on its kind.
 */
package com.lanberix.streamline.co_js

import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.utils.Converter
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptRuntime

internal class JSPlasticineResponseWrapper(
    private val globalEnvironment: JSEnvironment
) {
    fun error(message: Any?) {
        val messageJavaClassName = message?.javaClass?.name

        //TODO format Exception?
        val messageContent = buildString {
            when {
                // A value whose Java class name is exactly "Error" is inserted as-is, not quoted.
                messageJavaClassName == "Error" -> {
                    append("alert(")
                    append(message)
                    append(", ")
                }
                message is NativeObject -> {
                    // A JS object is sent as JSON inside single quotes, escaped for that quote.
                    val jsonString = Converter.stringify(message)
                    //TODO maybe just strigify?
                    append("alert('")
                    append(ScriptRuntime.escapeString(jsonString, '\''))
                    append("', ")
                }
                else -> {
                    append("alert(\"")
                    // Any other value, including null (as "null"), has its double quotes replaced
                    // by single quotes before it is escaped.
                    append(ScriptRuntime.escapeString(message.toString().replace("\"", "'"), '"'))
                    append("\", ")
                }
            }

            // The toast type is passed as the enum's ordinal number.
            append(ToastType.ERROR.ordinal)
            append(");")
        }

        globalEnvironment.compileScript(messageContent)
    }
}
