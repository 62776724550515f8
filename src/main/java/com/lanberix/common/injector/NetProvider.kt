/*
 * Hands out networking dependencies held in the Koin container through lazily injected properties.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.OkHttpClientFactory
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.TrustManagerCreator
import org.koin.core.KoinComponent
import org.koin.core.inject

@Global
class NetProvider : KoinComponent {

    /**
     * inject() resolves on first read, so Koin must be started with these types declared before
     * then.
     */
    val restApiProvider: RestApiProvider by inject()

    val trustManagerCreator: TrustManagerCreator by inject()

    val okHttpClientFactory: OkHttpClientFactory by inject()
}
