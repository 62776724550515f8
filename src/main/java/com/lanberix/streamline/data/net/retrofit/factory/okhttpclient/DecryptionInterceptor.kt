/*
 * Replaces the body of a successful response that carries an encrypt header with its decrypted
 * form from ResponseDecryptor. Unsuccessful, unflagged or undecryptable responses pass through
 * unchanged.
 */
package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

import com.lanberix.streamline.data.net.ResponseDecryptor
import com.lanberix.streamline.domain.Logger
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody

class DecryptionInterceptor(private val logger: Logger) : Interceptor {

    private val TAG = DecryptionInterceptor::class.qualifiedName

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) return response
        // toBoolean is true only for "true" in any case, and a missing header means the body is
        // plain.
        val isEncrypted = response.header("encrypt")?.toBoolean() ?: false
        if (!isEncrypted) return response

        // peekBody copies the whole body without consuming the original, so the untouched response
        // can still be returned if decryption fails.
        val responseBytes = response.peekBody(Long.MAX_VALUE).bytes()

        val decrypted = try {
            ResponseDecryptor.decrypt(responseBytes)
        } catch (e: Exception) {
            // A decryption failure is logged and the encrypted response is returned as it is.
            logger.toError("$TAG response decrypt error: ${e.message}")
            return response
        }

        val newResponse = response.newBuilder()
            .body(
                ResponseBody.create(
                    MediaType.parse(
                        response.header("Content-Type")
                            ?.takeIf { it.isNotEmpty() }
                            ?: "application/json"
                    ),
                    decrypted
                )
            )
            .build()

        return newResponse
    }
}
