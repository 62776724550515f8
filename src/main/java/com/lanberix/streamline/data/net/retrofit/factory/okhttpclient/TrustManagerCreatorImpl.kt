/*
 * Creates a ServerCertificateTrustManager for a server and wraps it in a TLS SSLContext to produce
 * a TlsBundle. Pinning is enabled only when the server matches, ignoring case, one of
 * MultiServerProvider's hosts. createSocketFactory calls create, so each bundle gets a fresh trust
 * manager and context.
 */
package com.lanberix.streamline.data.net.retrofit.factory.okhttpclient

import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.providers.MultiServerProvider
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

class TrustManagerCreatorImpl(
    private val configProvider: ConfigProvider,
    private val multiServerProvider: MultiServerProvider,
    private val logger: Logger
) : TrustManagerCreator {
    override fun create(server: String): ServerCertificateTrustManager {
        // Certificate pinning only applies to our known servers.
        val pinningEnabled = isOwnServer(server)
        if (pinningEnabled.not()) {
            logger.toTrace("pinning skipped for external host $server")
        }
        return ServerCertificateTrustManager(server, configProvider, pinningEnabled)
    }

    override fun createSocketFactory(server: String): TlsBundle {
        val trustManager = create(server)
        val sslContext = SSLContext.getInstance("TLS").apply {
            // Null key managers mean no client certificate is offered, and the single trust
            // manager replaces the platform default for this context.
            init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        }
        return TlsBundle(sslContext.socketFactory, trustManager)
    }

    private fun isOwnServer(server: String): Boolean {
        return multiServerProvider.getAllAvailableHosts().any { it.equals(server, true) }
    }
}
