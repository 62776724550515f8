/*
 * Base64 helpers that use java.util.Base64 on API 26 and above and android.util.Base64 on lower
 * levels.
 */
package com.lanberix.streamline.data.utils

import android.os.Build

import java.util.Base64

import kotlin.jvm.JvmStatic

object Base64Utils {

    @JvmStatic
    fun String.base64ToByteArray(): ByteArray {
        // An empty string returns an empty array at once on every API level, without reaching
        // either decoder.
        return if (isEmpty()) {
            byteArrayOf()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Base64.getDecoder().decode(this)
            } else {
                android.util.Base64.decode(this, android.util.Base64.DEFAULT)
            }
        }
    }

    /**
     * Output differs by API level: android's DEFAULT flag inserts line breaks, and java.util's
     * basic encoder does not.
     */
    @JvmStatic
    fun ByteArray.byteArrayToBase64(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.getEncoder().encodeToString(this)
        } else {
            android.util.Base64.encodeToString(this, android.util.Base64.DEFAULT)
        }
    }
}
