/*
 * Builds an OkHttpClient for one server, with a per-server TLS socket factory and trust manager
 * from TrustManagerCreator, a header interceptor, a compact log interceptor and a decryption
 * interceptor. Both create overloads do the same setup. The one-argument form fixes the connect,
 * write and read timeouts at 90 seconds, while the other applies the caller's value in seconds to
 * all three. getSession is called once per build, not per request.
 */
package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.providers.UserProvider
import com.lanberix.streamline.domain.repository.UserRepository
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.Buffer

class OkHttpClientFactoryDefault(
    private val userRepository: UserRepository,
    private val configProvider: ConfigProvider,
    private val userProvider: UserProvider,
    private val trustManagerCreator: TrustManagerCreator,
    private val logger: Logger
) : OkHttpClientFactory {

    override fun create(server: String): OkHttpClient {
        val tls =
            trustManagerCreator.createSocketFactory(server)
        val loggingInterceptor =
            CompactLogInterceptor(logger, server)
        val headersInterceptor = HeadersInterceptor(
            configProvider,
            userProvider,
            userRepository.getSession(server)
        )
        val decryptionInterceptor: Interceptor =
            DecryptionInterceptor(logger)
        // Application interceptors wrap one another in the order they are added. Logging therefore
        // sees the request after headers are set, and sees the response after the decryption
        // interceptor has returned it.
        return OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .sslSocketFactory(tls.socketFactory, tls.trustManager)
            .addInterceptor(headersInterceptor)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(decryptionInterceptor)
            .build()
    }

    override fun create(server: String, timeout: Long): OkHttpClient {
        val tls =
            trustManagerCreator.createSocketFactory(server)
        val loggingInterceptor =
            CompactLogInterceptor(logger, server)
        val headersInterceptor = HeadersInterceptor(
            configProvider,
            userProvider,
            userRepository.getSession(server)
        )
        val decryptionInterceptor: Interceptor =
            DecryptionInterceptor(logger)
        return OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .sslSocketFactory(tls.socketFactory, tls.trustManager)
            .addInterceptor(headersInterceptor)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(decryptionInterceptor)
            .build()
    }
}

/**
 * Writes the whole body into an in-memory okio Buffer, then drains that buffer into a single
 * array.
 */
fun RequestBody.toByteArray(): ByteArray {
    val buffer = Buffer()
    writeTo(buffer)
    return buffer.readByteArray()
}
