/*
 * Fetches GeoJSON text by id through the API and reduces the result to LCE<String>. A success with
 * non-null text passes through. API errors, a null payload and any other LCE state become logged
 * errors.
 */
package com.lanberix.streamline.data.geojson.repository

import com.lanberix.streamline.data.geojson.api.GeoJsonApi
import com.lanberix.streamline.data.geojson.api.GeoJsonRequestParams
import com.lanberix.streamline.data.geojson.api.GeoJsonResponse
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ErrorType
import com.lanberix.streamline.domain.base.LCE
import com.lanberix.streamline.domain.repository.GeoJsonRepository

class GeoJsonRepositoryDefault(
    private val logger: Logger,
    private val geoJsonApi: GeoJsonApi
) : GeoJsonRepository {

    override suspend fun get(server: String, id: Int): LCE<String> {
        val params = GeoJsonRequestParams(id)
        val response = geoJsonApi.geoJson(server, params)

        return handleGeoJsonResponse(response)
    }

    private fun handleGeoJsonResponse(
        response: LCE<GeoJsonResponse>
    ): LCE<String> = when (response) {
        is LCE.Success -> {
            handleSuccessResponse(response.data)
        }
        is LCE.Error -> {
            logger.toError(response.message)
            // The original message and error type are kept; only the payload type changes from
            // GeoJsonResponse to String.
            LCE.Error(response.message, response.type)
        }
        else -> {
            // Any other LCE state, such as loading, is reported as an error rather than passed on.
            val errorMessage = "Wrong response from server"
            logger.toError(errorMessage)
            LCE.Error(errorMessage, ErrorType.UNKNOWN)
        }
    }

    private fun handleSuccessResponse(
        response: GeoJsonResponse
    ): LCE<String> = if (isValid(response)) {
        // The !! cannot throw here because isValid has just checked geoJson for null; an empty
        // string still counts as valid.
        val geoJson = response.geoJson!!
        LCE.Success(geoJson)
    } else {
        val errorMessage = "Wrong response from server"
        logger.toError(errorMessage)
        LCE.Error(errorMessage, ErrorType.UNKNOWN)
    }

    private fun isValid(response: GeoJsonResponse): Boolean =
        response.geoJson != null
}
