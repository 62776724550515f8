/*
 * Carries a socket factory and its trust manager together, as OkHttp's sslSocketFactory takes
 * both.
 */
package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class TlsBundle(
    val socketFactory: SSLSocketFactory,
    val trustManager: X509TrustManager
)
