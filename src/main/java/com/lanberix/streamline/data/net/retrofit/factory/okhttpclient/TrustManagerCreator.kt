/*
 * Produces per-server certificate trust managers and TLS socket factory bundles built on them.
 */
package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

interface TrustManagerCreator {
    fun create(server: String): ServerCertificateTrustManager
    fun createSocketFactory(server: String): TlsBundle
}
