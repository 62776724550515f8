/*
 * Each call builds a request for a fixed path on the given server and gets that server's REST API
 * instance. It then runs the matching endpoint through the inherited lceFromResponse, which yields
 * the LCE.
 */
package com.lanberix.streamline.data.global_scripts.api

import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptResponse
import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptUpdatesResponse
import com.lanberix.streamline.data.net.BaseApi
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.LCE

/**
 * The logger goes only to BaseApi. The provider and request creator are kept for use on every
 * call.
 */
class GlobalScriptsApiDefault(
    logger: Logger,
    private val restApiProvider: RestApiProvider,
    private val requestCreator: ApiRequestCreator
) : BaseApi(logger), GlobalScriptsApi {

    override suspend fun get(server: String): LCE<GlobalScriptResponse> {

        val request = requestCreator.create(server, "global_scripts")
        val restApi = restApiProvider.instance(server)
        // The endpoint call is passed as a lambda, so lceFromResponse runs it and builds the
        // result.
        return lceFromResponse { restApi.globalScripts(request) }
    }

    override suspend fun updates(server: String): LCE<GlobalScriptUpdatesResponse> {

        val request = requestCreator.create(server, "global_scripts/updates")
        val restApi = restApiProvider.instance(server)
        // This is the same flow as get, with the updates path and a response type that carries
        // just a hash.
        return lceFromResponse { restApi.globalScriptsUpdates(request) }
    }
}
