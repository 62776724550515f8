/*
 * Builds a request for the custom_instances/geo_json endpoint, gets a REST client for the target
 * server and lets the inherited lceFromResponse turn the call's outcome into an LCE.
 */
package com.lanberix.streamline.data.geojson.api

import com.lanberix.streamline.data.net.BaseApi
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.LCE

class GeoJsonApiDefault(
    logger: Logger,
    private val restApiProvider: RestApiProvider,
    private val requestCreator: ApiRequestCreator
) : BaseApi(logger), GeoJsonApi {

    override suspend fun geoJson(server: String, params: GeoJsonRequestParams): LCE<GeoJsonResponse> {
        val request = requestCreator.create(server, "custom_instances/geo_json", params)

        // The provider is asked for a client for the given server on every call.
        val restApi = restApiProvider.instance(server)

        return lceFromResponse {
            restApi.geoJson(request)
        }
    }
}
