/*
 * Fetches a view cache from a given server. It builds a request for the
 * custom_instances/views/cache path and picks the REST client for that same server. It then turns
 * the awaited response into an LCE through BaseApi's lceFromResponse.
 */
package com.lanberix.streamline.data.map_co2.api

import com.lanberix.streamline.data.net.BaseApi
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.LCE

class ViewCacheApiDefault(
    log: Logger,
    private val restApiProvider: RestApiProvider,
    private val requestCreator: ApiRequestCreator
) : BaseApi(log), ViewCacheApi {

    override suspend fun getViewCache(server: String, params: ViewCacheRequestParams): LCE<ViewCacheResponse> {
        val request = requestCreator.create(server, "custom_instances/views/cache", params)
        val restApi = restApiProvider.instance(server)

        // await runs inside the lambda passed to lceFromResponse, which builds the returned LCE
        // from it.
        return lceFromResponse { restApi.viewCache(request).await() }
    }
}
