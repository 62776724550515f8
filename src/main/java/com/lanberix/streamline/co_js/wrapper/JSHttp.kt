package com.lanberix.streamline.co_js.wrapper

import com.google.gson.annotations.Expose
import com.lanberix.streamline.utils.Converter
import org.mozilla.javascript.NativeObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * p.http: plain HTTP requests from a script to an absolute URL. The call blocks the script's thread
 * and answers an object { status, body }; a network failure is thrown into the script.
 */
class JSHttp {

    fun get(url: String): Any = request("GET", url, null, null)

    fun get(url: String, headers: NativeObject?): Any = request("GET", url, null, headers)

    fun post(url: String, body: Any?): Any = request("POST", url, body, null)

    fun post(url: String, body: Any?, headers: NativeObject?): Any = request("POST", url, body, headers)

    /**
     * A NativeObject body is sent as JSON text, anything else as its string form.
     */
    fun request(method: String, url: String, body: Any?, headers: NativeObject?): Any {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method.uppercase()
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            headers?.forEach { (name, value) -> connection.setRequestProperty(name.toString(), value.toString()) }
            if (body != null) {
                val text = if (body is NativeObject) {
                    if (connection.getRequestProperty("Content-Type") == null) {
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    }
                    Converter.stringify(body)
                } else {
                    body.toString()
                }
                connection.doOutput = true
                connection.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Error statuses carry their body on the error stream.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return JsWrapperObject(JSHttpResponse(status, responseBody))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Copied into the script's object through the expose-only JSON converter.
     */
    class JSHttpResponse(@field:Expose val status: Int, @field:Expose val body: String)

    private companion object {
        const val TIMEOUT_MILLIS = 30_000
    }
}
