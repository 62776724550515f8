/*
 * Retrofit declarations for the backend's POST endpoints. Each one takes a BaseRequest envelope as
 * the JSON body and returns the HTTP Response wrapping a BaseResponse. Most methods are suspend
 * functions called from coroutines, while viewCache, v2get and show return Deferred, which callers
 * must await. Paths are relative, so they resolve against the base URL of whichever server's
 * instance RestApiProvider hands out.
 */
package com.lanberix.streamline.data.net.retrofit

import com.lanberix.streamline.data.co_report.api.COReportResponse
import com.lanberix.streamline.data.geojson.api.GeoJsonRequestParams
import com.lanberix.streamline.data.geojson.api.GeoJsonResponse
import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptResponse
import com.lanberix.streamline.data.global_scripts.api.response.GlobalScriptUpdatesResponse
import com.lanberix.streamline.data.map_co2.api.ViewCacheRequestParams
import com.lanberix.streamline.data.map_co2.api.ViewCacheResponse
import com.lanberix.streamline.data.net.BaseRequest
import com.lanberix.streamline.data.net.BaseResponse
import com.lanberix.streamline.data.record.api.COReportRequestParams
import com.lanberix.streamline.data.record.api.RecordResponse
import com.lanberix.streamline.data.record.api.RecordV2Response
import com.lanberix.streamline.data.record.api.ShowRequestParams
import com.lanberix.streamline.data.record.api.V2getRequestParams
import com.lanberix.streamline.data.translation.api.TranslationHashResponseItem
import com.lanberix.streamline.data.translation.api.TranslationsArchiveResponse
import com.lanberix.streamline.data.translation.api.TranslationsRequestParams
import com.lanberix.streamline.data.translation.api.TranslationsResponse
import com.lanberix.streamline.data.uscheduler.api.UScheduledTaskResponse
import com.lanberix.streamline.data.uscheduler.api.USchedulerRequestParams
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface RestApi {

    /**
     * Compile-time constants, so they can appear inside the POST annotations below and also be
     * referenced by other code.
     */
    companion object {
        const val GLOBAL_SCRIPTS = "global_scripts"
        const val GLOBAL_SCRIPTS_UPDATES = "global_scripts/updates"
        const val GEO_JSON_GET = "custom_instances/geo_json"
        const val USCHEDULER_GET = "custom_instances/views/uscheduler"
    }

    /**
     * Because the method returns Response rather than the bare body, non-2xx statuses do not
     * throw. Callers must check isSuccessful and the body themselves.
     */
    @POST("custom_instances/co_report")
    suspend fun report(
        @Body request: BaseRequest<COReportRequestParams>
    ): Response<BaseResponse<COReportResponse>>

    /**
     * The Deferred type starts the call when invoked, and the result arrives only through await.
     */
    @POST("custom_instances/views/cache")
    fun viewCache(
        @Body request: BaseRequest<ViewCacheRequestParams>
    ): Deferred<Response<BaseResponse<ViewCacheResponse>>>

    /**
     * Commands without parameters take BaseRequest<Any>, which matches the type of
     * ApiRequestCreator's two-argument create.
     */
    @POST(GLOBAL_SCRIPTS)
    suspend fun globalScripts(
        @Body request: BaseRequest<Any>
    ): Response<BaseResponse<GlobalScriptResponse>>

    @POST(GLOBAL_SCRIPTS_UPDATES)
    suspend fun globalScriptsUpdates(
        @Body request: BaseRequest<Any>
    ): Response<BaseResponse<GlobalScriptUpdatesResponse>>

    @POST("custom_objects/translations")
    suspend fun translations(
        @Body request: BaseRequest<TranslationsRequestParams>
    ): Response<BaseResponse<TranslationsResponse>>

    @POST("custom_objects/translations/archive")
    suspend fun translationsArchive(
        @Body request: BaseRequest<Any>
    ): Response<BaseResponse<TranslationsArchiveResponse>>

    /**
     * Unlike the sibling translation calls, the payload is a list of hash items rather than a
     * single object.
     */
    @POST("custom_objects/translations/updates")
    suspend fun translationsUpdates(
        @Body request: BaseRequest<Any>
    ): Response<BaseResponse<List<TranslationHashResponseItem>>>

    @POST("v2/custom_instances")
    fun v2get(
        @Body request: BaseRequest<V2getRequestParams>
    ): Deferred<Response<BaseResponse<RecordV2Response>>>

    @POST("custom_instances/show")
    fun show(
        @Body request: BaseRequest<ShowRequestParams>
    ): Deferred<Response<BaseResponse<List<RecordResponse>>>>

    /**
     * The path comes from USCHEDULER_GET, so changing that constant moves this endpoint.
     */
    @POST(USCHEDULER_GET)
    suspend fun uscheduler(
        @Body request: BaseRequest<USchedulerRequestParams>
    ): Response<BaseResponse<List<UScheduledTaskResponse>>>

    @POST(GEO_JSON_GET)
    suspend fun geoJson(
        @Body request: BaseRequest<GeoJsonRequestParams>
    ): Response<BaseResponse<GeoJsonResponse>>

}
