/*
 * Default RecordsApi that sends both record calls over REST. Each method builds a request from the
 * server, a fixed command path and its params object. It then fetches the REST client for that
 * same server and awaits the call inside lceFromResponse to get an LCE result.
 */
package com.lanberix.streamline.data.record.api

import com.lanberix.streamline.data.net.BaseApi
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.LCE

internal class RecordsApiDefault(
    log: Logger,
    private val restApiProvider: RestApiProvider,
    private val requestCreator: ApiRequestCreator
) : BaseApi(log), RecordsApi {

    override suspend fun show(
        server: String,
        params: ShowRequestParams
    ): LCE<List<RecordResponse>> {
        // The command string picks the endpoint; show uses custom_instances/show with
        // ShowRequestParams.
        val request = requestCreator.create(
            server = server,
            command = "custom_instances/show",
            params = params
        )
        val restApi = restApiProvider.instance(server)

        // The call is passed as a lambda, so lceFromResponse runs and awaits it itself rather than
        // receiving a finished response.
        return lceFromResponse { restApi.show(request).await() }
    }
    override suspend fun v2get(
        server: String,
        params: V2getRequestParams
    ): LCE<RecordV2Response> {
        // Same steps as show, but targeting v2/custom_instances.
        val request = requestCreator.create(
            server = server,
            command = "v2/custom_instances",
            params = params
        )
        val restApi = restApiProvider.instance(server)

        return lceFromResponse { restApi.v2get(request).await() }
    }
}
