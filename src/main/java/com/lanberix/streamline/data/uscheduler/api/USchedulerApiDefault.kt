/*
 * Sends the uscheduler parameters to the "custom_instances/views/uscheduler" path on a given
 * server and returns the resulting tasks wrapped in an LCE.
 */
package com.lanberix.streamline.data.uscheduler.api

import com.lanberix.streamline.data.net.BaseApi
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.LCE

class USchedulerApiDefault(
    log: Logger,
    private val restApiProvider: RestApiProvider,
    private val requestCreator: ApiRequestCreator
) : BaseApi(log), USchedulerApi {

    /**
     * The request and the REST instance are both built from server on every call, so each call can
     * reach a different server. The network call runs inside lceFromResponse, inherited from
     * BaseApi, and its result is returned directly.
     */
    override suspend fun uscheduler(server: String, params: USchedulerRequestParams): LCE<List<UScheduledTaskResponse>> {
        val directSearchRequest =
            requestCreator.create(server, "custom_instances/views/uscheduler", params)
        val restApi = restApiProvider.instance(server)
        return lceFromResponse {

            restApi.uscheduler(directSearchRequest)

        }
    }

}
