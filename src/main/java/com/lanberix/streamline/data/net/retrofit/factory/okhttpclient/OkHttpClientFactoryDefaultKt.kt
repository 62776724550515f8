@file:JvmName("OkHttpClientFactoryDefaultKt")

package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

import okhttp3.RequestBody
import okio.Buffer

/**
 * Writes the whole body into an in-memory buffer and returns its bytes, so large bodies are held
 * in memory in full.
 */
fun RequestBody.toByteArray(): ByteArray {
    val buffer = Buffer()
    writeTo(buffer)
    return buffer.readByteArray()
}
