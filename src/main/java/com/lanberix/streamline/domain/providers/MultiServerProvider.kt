/*
 * Lists reachable hosts and a default one, and gives each host's port, protocol, extra path and
 * secure-connection flag.
 */
package com.lanberix.streamline.domain.providers

interface MultiServerProvider {
    fun getDefaultHost(): String

    fun getPort(host: String): Int

    fun getAllAvailableHosts(): List<String>

    fun getProtocol(host: String): String

    fun getAdditionalPath(host: String): String

    fun isSecureConnectionOn(host: String): Boolean
}
