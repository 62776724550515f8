/*
 * Logs each request and response at debug level in a shortened form. It then passes on bodies
 * rebuilt from the bytes it read, so later code can still read them. A request body is shown in
 * one of two ways: as text with known secret JSON values masked and cut at maxLength, or, for
 * mixable content, as text up to an end-of-text byte followed by a byte summary. Response bodies
 * always go through the mixable path with no length limit. The RequestLogMeta tag on each request
 * chooses the mode, and the Authorization and Params-Session header values are masked.
 */
package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

import com.lanberix.streamline.domain.Logger
import java.io.IOException
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

class CompactLogInterceptor(private val logger: Logger, private val server: String) : Interceptor {

    companion object {
        /**
         * The byte summary shows LOG_BYTES_LENGTH / 2 = 7 bytes at each end of the buffer.
         */
        private const val LOG_BYTES_LENGTH = 15
        private const val HEADER_PARAMS_SESSION = "Params-Session"
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val KEY_JWT = "jwt"
        private const val KEY_SESSION = "session"
        private const val KEY_USER_PASSWORD = "password"
        private const val KEY_LOGIN_PASSWORD = "passwd"
        private const val FILTERED_VALUE = "[Filtered]"
        /**
         * Marks the end of the text part of a mixable first packet. From this byte on, appendBody
         * switches to the byte summary.
         */
        private var END_OF_TEXT: Byte = 3
        /**
         * The JSON keys whose string values secretValueAt masks in non-mixable bodies.
         */
        private val FILTERED_PARAMS = arrayOf(KEY_USER_PASSWORD, KEY_LOGIN_PASSWORD, KEY_JWT, KEY_SESSION)
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val logMeta = (request.tag(RequestLogMeta::class.java) ?: RequestLogMeta.Empty)
        // The rebuilt request must be the one sent on, because the original body has already been
        // read into bytes.
        val rebuiltRequest = printRequestToLog(request, logMeta)
        val response = chain.proceed(rebuiltRequest)
        return printResponseToLog(response, logMeta)
    }

    private fun printRequestToLog(request: Request, logMeta: RequestLogMeta): Request {
        val body = request.body()
        val bytes = body?.toByteArray() ?: ByteArray(0)
        StringBuilder().apply { append("$server: SEND: ") }
                .run { appendBody(this, bytes, logMeta).appendln() }
                .run { appendHeaders(this, request.headers(), "Request headers: ") }
                .also {
                    logger.toDebug(it)
                }
        // A missing body, or a body with zero bytes, sends the original request unchanged.
        if (bytes.isEmpty()) return request
        // Recreates the body from the captured bytes with the same content type, and keeps the
        // HTTP method.
        val rebuiltBody = RequestBody.create(body?.contentType(), bytes)
        return request
                .newBuilder()
                .method(request.method(), rebuiltBody)
                .build()
    }

    private fun appendHeaders(
        builder: StringBuilder,
        headers: Headers,
        prefix: String
    ) = builder.append(prefix)
            .apply {
                (headers.names().forEach { headerName ->
                    val headerValue = when (true) {
                        // Names are compared ignoring case, so these headers are masked in any
                        // casing.
                        headerName.equals(HEADER_AUTHORIZATION, true),
                        headerName.equals(HEADER_PARAMS_SESSION, true) -> {
                            FILTERED_VALUE
                        }
                        else -> {
                            // Headers.get returns the last value of a repeated header, and names()
                            // lists each name once, so earlier duplicate values are not logged.
                            headers[headerName]
                        }
                    }
                    append("[")
                    append(headerName)
                    append(" : ")
                    append(headerValue)
                    append("]")
                })
            }

    private fun printResponseToLog(response: Response, logMeta: RequestLogMeta): Response {
        val body = response.body()
        // bytes() reads and closes the original body, so a replacement body is built below.
        val bytes = body?.bytes() ?: ByteArray(0)
        // With isFirstPacket false and isMixableContent true, appendBody goes straight to
        // convertBytes at position 0. Response bodies therefore appear only as a byte summary,
        // with no cap.
        val responseLogMeta = logMeta.copy(isFirstPacket = false, isMixableContent = true, maxLength = Int.MAX_VALUE)
        StringBuilder()
                .run { appendHeaders(this, response.headers(), "Response headers: ") }
                .appendln()
                .apply { append("$server: RECEIVE: ") }
                .run { appendBody(this, bytes, responseLogMeta) }
                .also {
                    logger.toDebug(it)
                }
        // Without this replacement the caller would receive the body that was already consumed
        // above.
        val rebuiltBody = ResponseBody.create(body?.contentType(), bytes)
        return response
                .newBuilder()
                .body(rebuiltBody)
                .build()
    }

    /**
     * Writes the body into builder and returns it. In mixable mode it copies each byte as a char
     * until it reaches END_OF_TEXT, or at once when this is not the first packet, and then appends
     * convertBytes from that position, so the marker byte is included in the summary. In the other
     * mode it copies bytes with secret values masked, up to maxLength.
     */
    private fun appendBody(
        builder: StringBuilder,
        body: ByteArray,
        logMeta: RequestLogMeta
    ): StringBuilder =
            when (body.isEmpty()) {
                true -> builder.append("nothing to log, count bytes: 0")
                else -> {
                    var position = 0
                    var endOfTextPosition = -1
                    // A do-while is safe here because this branch only runs for a non-empty body,
                    // so body[0] exists.
                    do {
                        if (logMeta.isMixableContent) {
                            position.also {
                                if (body[it] == END_OF_TEXT) endOfTextPosition = it
                            }
                            // Text of the first packet is printed up to the end-of-text marker, the rest as bytes
                            if (endOfTextPosition != -1 || !logMeta.isFirstPacket) {
                                convertBytes(
                                    logMeta.transmissionId,
                                    body,
                                    position
                                ).also(builder::append)
                                break
                            } else {
                                body[position++].toChar().also(builder::append)
                            }
                        } else {
                            // Checks whether the JSON string value of a masked key begins at the
                            // current position.
                            val valueRange = secretValueAt(body, position)
                            if (valueRange != null) {
                                while (position < valueRange.first) {
                                    body[position++].toChar().also(builder::append)
                                }
                                builder.append(FILTERED_VALUE)
                                // Jumps to the closing quote, or to the body end, and that quote
                                // is then printed as normal text.
                                position = valueRange.second
                            } else {
                                body[position++].toChar().also(builder::append)
                            }
                        }
                    } while ((logMeta.isMixableContent || position < logMeta.maxLength) && position < body.size)
                    // For example, maxLength 10 and a 25-byte body add "...[15 symbols]" after the
                    // printed part.
                    if (body.size > logMeta.maxLength && !logMeta.isMixableContent) builder.append(
                        "...[${body.size - logMeta.maxLength} symbols]" +
                            " - [switch to trace mode for print whole packet]"
                    ) else builder
                }
            }

    /**
     * Prints bytes as signed decimals in brackets, with the summary placed at the midpoint of the
     * range. For a 100-byte buffer from 0, it prints bytes 0–6 and 93–99, with "85 bytes" at index
     * 50. A buffer of 14 bytes or fewer has every byte printed, and the count is clamped to 0.
     */
    private fun convertBytes(transmissionId: Int, buffer: ByteArray, startIndex: Int): String {
        // Prints the leading and trailing bytes of the buffer with a summary in between
        with(StringBuilder(LOG_BYTES_LENGTH)) {
            val end = buffer.size
            for (i in startIndex until end) {
                if (i < startIndex + (LOG_BYTES_LENGTH / 2) || i >= buffer.size - (LOG_BYTES_LENGTH / 2)) {
                    append("[")
                    append(buffer[i].toInt())
                    append("]")
                }
                if (i == startIndex + (buffer.size - startIndex) / 2) {
                    val len = (buffer.size - LOG_BYTES_LENGTH - startIndex).coerceAtLeast(0)
                    append("...[$len bytes, transmission $transmissionId]...")
                }
            }
            return toString()
        }
    }

    /**
     * Returns (index where the value starts, index of its closing quote) when a pattern such as
     * "jwt":" begins exactly at position. A backslash skips the next byte, so escaped quotes stay
     * inside the value. For example, in {"jwt":"a\"b"} at position 1 the result is (8, 12). A
     * space around the colon prevents a match.
     */
    private fun secretValueAt(body: ByteArray, position: Int): Pair<Int, Int>? {
        for (param in FILTERED_PARAMS) {
            val prefix = "\"$param\":\""
            if (startsWithAt(body, position, prefix)) {
                val valueStart = position + prefix.length
                var i = valueStart
                while (i < body.size && body[i] != '"'.code.toByte()) {
                    i += if (body[i] == '\\'.code.toByte()) 2 else 1
                }
                // minOf clamps the end when a trailing backslash pushed i past the body size.
                return valueStart to minOf(i, body.size)
            }
        }
        return null
    }

    /**
     * Checks the bounds first, then compares each prefix char to a byte, which matches only for
     * single-byte characters such as these ASCII keys.
     */
    private fun startsWithAt(body: ByteArray, position: Int, prefix: String) =
        position + prefix.length <= body.size &&
                (prefix.indices).all { body[position + it] == prefix[it].code.toByte() }
}
