/*
 * A signature field that stores a PNG image as a data URL text value. getBytes and setBytes
 * convert between that text and raw bytes through Base64Utils. Emptiness is judged by decoding: a
 * value that does not match the data URL form, or that decodes to no bytes, counts as empty. That
 * result drives the null script value and the Signed or Unsigned label.
 */
package com.lanberix.streamline.co_core.field

import com.lanberix.streamline.data.utils.Base64Utils

import java.util.regex.Pattern

class CFSignature: CField {
    override fun getType(): CFType {
        return CFType.SIGNATURE
    }

    constructor()

    constructor(field: CField): super(field)

    override fun clone(): CFSignature {
        return CFSignature(this)
    }

    fun getBytes(): ByteArray? {
        val base64 = value

        return if (base64 != null) {
            // The value must be the exact prefix, a comma and one or more non-space characters;
            // anything else, including trailing whitespace, leaves the result null.
            val pattern = "${DATA_BASE64_PREFIX},(\\S+)"
            val matcher = Pattern.compile(pattern).matcher(base64)
            var result: ByteArray? = null

            if(matcher.matches()) {
                val bytes = matcher.group(1)

                if (bytes != null) {
                    result = with(Base64Utils) { bytes.base64ToByteArray() }
                }
            }

            result
        } else {
            null
        }
    }

    fun setBytes(bytes: ByteArray?) {
        // Null bytes clear the value. trimEnd drops any trailing whitespace from the encoder,
        // which the \S+ pattern in getBytes would otherwise reject.
        value = bytes?.let { "$DATA_BASE64_PREFIX,${with(Base64Utils) { it.byteArrayToBase64() }}".trimEnd() }
    }

    override fun getValueBySpecifyType(): String? {
        // The empty check decodes the whole value, so a value of the wrong form is returned as
        // null here.
        return if (isEmpty) null else value
    }

    /**
     * The data URL goes in wrapped in quoteCharacter, or null when empty.
     */
    override fun getValueAsPartOfString(quoteCharacter: String): String {
        val valueBySpecifyType = getValueBySpecifyType()

        return if (valueBySpecifyType != null) "$quoteCharacter$valueBySpecifyType$quoteCharacter" else "null"
    }

    override fun getVisualValue(): String {
        return if (isEmpty) "Unsigned" else "Signed"
    }

    /**
     * This decodes the Base64 payload on every call, and getValueBySpecifyType and getVisualValue
     * both go through it.
     */
    override fun isEmpty(): Boolean {
        val bytes = getBytes()

        return bytes == null || bytes.isEmpty()
    }

    /**
     * This delegates to the parameterless getValueAsPartOfString, so the script gets the quoted
     * data URL or null.
     */
    override fun getValueForJSScript(): String {
        return getValueAsPartOfString()
    }

    companion object {
        private const val DATA_BASE64_PREFIX = "data:image/png;base64"

        /**
         * Only the form is checked; the Base64 payload is not decoded.
         */
        @JvmStatic
        fun isValid(value: String): Boolean {
            val pattern = "${DATA_BASE64_PREFIX},(\\S+)"

            return Pattern.compile(pattern).matcher(value).matches()
        }
    }

}
