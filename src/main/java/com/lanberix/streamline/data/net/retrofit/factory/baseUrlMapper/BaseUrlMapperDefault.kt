/*
 * Assembles a base URL from the protocol, port and extra path that the MultiServerProvider gives
 * for a server.
 */
package com.lanberix.streamline.data.net.retrofit.factory.baseUrlMapper

import com.lanberix.streamline.domain.providers.MultiServerProvider

class BaseUrlMapperDefault(private val multiServerProvider: MultiServerProvider) : BaseUrlMapper {

    override fun map(server: String) =
            multiServerProvider.run {
                getProtocol(server) to getPort(server) to getAdditionalPath(server)
            }.let {
                val protocolAndPort = it.first
                val additionalPath = it.second
                "${protocolAndPort.first}://$server:${protocolAndPort.second}${additionalPath}/"
            }
}
