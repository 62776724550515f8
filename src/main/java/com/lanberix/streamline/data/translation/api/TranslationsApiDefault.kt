/*
 * Implements the translation calls by building a request for a fixed relative path on the given
 * server, getting the REST client for that same server, and passing the call to lceFromResponse
 * from BaseApi. Every method follows these three steps in that order and keeps no state beyond the
 * injected provider and request creator.
 */
package com.lanberix.streamline.data.translation.api

import com.lanberix.streamline.data.net.BaseApi
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.LCE

class TranslationsApiDefault(logger: Logger, private val restApiProvider: RestApiProvider, private val requestCreator: ApiRequestCreator) : BaseApi(logger), TranslationsApi {

    override suspend fun translations(server: String, params: TranslationsRequestParams): LCE<TranslationsResponse> {
        // Only this call hands a params object, holding the model id, to the request creator.
        val request = requestCreator.create(server, "custom_objects/translations", params)
        val restApi = restApiProvider.instance(server)
        return lceFromResponse { restApi.translations(request) }
    }

    override suspend fun translationsUpdates(server: String): LCE<List<TranslationHashResponseItem>> {
        // The updates and archive requests are built from the path alone, with no parameters.
        val request = requestCreator.create(server, "custom_objects/translations/updates")
        val restApi = restApiProvider.instance(server)
        return lceFromResponse { restApi.translationsUpdates(request) }
    }

    override suspend fun translationsArchive(server: String): LCE<TranslationsArchiveResponse> {
        val request = requestCreator.create(server, "custom_objects/translations/archive")
        val restApi = restApiProvider.instance(server)
        return lceFromResponse { restApi.translationsArchive(request) }
    }
}
