/*
 * Converts a string to bytes using an encoding name: base64, hex or utf-8, with any other name
 * treated as utf-8.
 */
package com.lanberix.streamline.co_js.wrapper

import android.os.Build
import androidx.annotation.RequiresApi
import com.lanberix.streamline.data.utils.Base64Utils

class JSBuffer {
    @RequiresApi(Build.VERSION_CODES.O)
    fun from(input: String, encoding: String): ByteArray {
        return when (encoding) {
            "base64" -> with(Base64Utils) { input.base64ToByteArray() }
            "hex" -> {
                // Each pair of hex characters becomes one byte, high nibble first, so "1f" gives
                // 0x1F. With odd-length input, the last character is dropped.
                val len = input.length
                val bytes = ByteArray(len / 2)
                for (i in 0 until len - 1 step 2) {
                    bytes[i / 2] = ((Character.digit(input[i], 16) shl 4) + Character.digit(input[i + 1], 16)).toByte()
                }
                bytes
            }
            "utf-8" -> input.toByteArray(Charsets.UTF_8)
            else -> input.toByteArray(Charsets.UTF_8) // Default to UTF-8 if unknown
        }
    }
}
