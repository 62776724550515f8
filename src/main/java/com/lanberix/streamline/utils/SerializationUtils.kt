/*
 * Writes and reads strings as a byte-count prefix followed by UTF-8 bytes, with null stored as a
 * marker string.
 */
package com.lanberix.streamline.utils

import java.io.IOException
import java.io.ObjectInput
import java.io.ObjectOutput
import java.nio.charset.StandardCharsets

object SerializationUtils {

    /**
     * A non-null string equal to this marker is also read back as null.
     */
    private const val NULL_VALUE = "null_value"

    @JvmStatic
    @Throws(IOException::class)
    fun writeString(output: ObjectOutput, str: String?) {
        writeUTF(output, str ?: NULL_VALUE)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readString(input: ObjectInput): String? {
        val str = readUTF(input)
        return if (NULL_VALUE == str) null else str
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeUTF(out: ObjectOutput, str: String) {
        val bytes = str.toByteArray(StandardCharsets.UTF_8)
        // The prefix counts bytes, not characters, so "é" writes a length of 2.
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readUTF(input: ObjectInput): String {
        // Must mirror writeUTF's order, and readFully throws EOFException if fewer bytes remain.
        val length = input.readInt()
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return String(bytes, StandardCharsets.UTF_8)
    }

}
