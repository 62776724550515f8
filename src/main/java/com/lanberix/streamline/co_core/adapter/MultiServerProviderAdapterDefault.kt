/*
 * Presents the core multi-server provider through the domain MultiServerProvider interface. Host
 * lists, the default host, secure-connection checks, additional paths and ports are read from a
 * core instance fetched once from DependencyInjector. The protocol is the exception: it comes from
 * NetworkHelper rather than from that provider.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.domain.providers.MultiServerProvider

class MultiServerProviderAdapterDefault : MultiServerProvider {
    private val multiServerProvider: com.lanberix.streamline.core.controller.MultiServerProvider =
        DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
                as com.lanberix.streamline.core.controller.MultiServerProvider

    override fun getDefaultHost(): String {
        // A null default host is turned into an empty string, so callers always get a non-null
        // value.
        return multiServerProvider.defaultHost ?: ""
    }

    override fun isSecureConnectionOn(host: String): Boolean {
        return multiServerProvider.isSecureConnectionOn(host)
    }

    override fun getProtocol(host: String): String {
        return NetworkHelper.getProtocol(host)
    }

    override fun getAllAvailableHosts(): List<String> {
        return multiServerProvider.allAvailableHosts
    }

    override fun getAdditionalPath(host: String): String {
        return multiServerProvider.getAdditionalPath(host)
    }

    override fun getPort(host: String): Int {
        return multiServerProvider
            .getPort(host)
    }
}
