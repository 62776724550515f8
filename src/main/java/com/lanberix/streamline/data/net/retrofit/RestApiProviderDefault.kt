/*
 * Caches one RestApi per server string and creates it lazily through RestApiFactory on first use.
 * onLogout empties the cache, so the next call builds fresh instances.
 */
package com.lanberix.streamline.data.net.retrofit

import com.lanberix.streamline.data.net.retrofit.factory.RestApiFactory

class RestApiProviderDefault(
    private val restApiFactory: RestApiFactory
) : RestApiProvider {

    val provided: MutableMap<String, RestApi> = mutableMapOf()

    override fun instance(server: String): RestApi {
        // A second call with the identical server string returns the same instance until onLogout
        // clears the map.
        return provided[server]
            ?: provideNewInstance(server)
    }

    override fun onLogout() {
        provided.clear()
    }

    private fun provideNewInstance(server: String): RestApi {
        val instance = restApiFactory.create(server)
        provided[server] = instance
        return instance
    }
}
