/*
 * Fetches a report from a given server. It builds a request for the custom_instances/co_report
 * path and picks the REST API bound to that server. It then runs the call through the BaseApi
 * helper, which turns the response into an LCE.
 */
package com.lanberix.streamline.data.co_report.api

import com.lanberix.streamline.data.net.BaseApi
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.data.record.api.COReportRequestParams
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.LCE

class COReportsApiDefault(
    logger: Logger,
    private val restApiProvider: RestApiProvider,
    private val requestCreator: ApiRequestCreator
) : BaseApi(logger), COReportsApi {

    override suspend fun report(server: String, params: COReportRequestParams): LCE<COReportResponse> {
        val request = requestCreator.create(server, "custom_instances/co_report", params)
        // Looked up on every call, so each request goes to the server passed in rather than to a
        // fixed one.
        val restApi = restApiProvider.instance(server)

        return lceFromResponse {
            restApi.report(request)
        }
    }
}
